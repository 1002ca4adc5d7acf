package app.momentum.account

/**
 * Spread maths for the reader. When there is room the reader shows two pages
 * at once.
 */
object BookLayout {

    fun twoUp(
        widthDp: Float,
        heightDp: Float,
        pageAspect: Float,
    ): Boolean {
        // Too small a window, or an unusable page aspect, always gives a single page.
        if (widthDp < 600f || heightDp < 480f || pageAspect <= 0f) return false
        val singleHeight = minOf(widthDp / pageAspect, heightDp)
        val doubleHeight = minOf(widthDp / (2f * pageAspect), heightDp)
        // Two-up only if each page keeps at least 60% of its single-page height. Width 1000,
        // height 800, aspect 0.7: single is 800, double is about 714, and 714 >= 480, so true.
        return doubleHeight >= singleHeight * 0.6f
    }

    /**
     * Page 1 sits alone on the right, which is how a printed book opens.
     */
    fun spreadCount(
        pages: Int,
        twoUp: Boolean,
    ): Int = if (pages <= 0) 0 else if (!twoUp) pages else pages / 2 + 1

    fun spread(
        index: Int,
        pages: Int,
        twoUp: Boolean,
    ): Spread =
        if (!twoUp) {
            Spread(null, index.takeIf { it in 0 until pages })
        } else if (index == 0) {
            Spread(null, 0.takeIf { pages > 0 })
        } else {
            // Spread 1 holds pages 1 and 2 (shown as 2–3), and spread 2 holds pages 3 and 4. A
            // side past the last page is null.
            val left = 2 * index - 1
            Spread(left.takeIf { it < pages }, (2 * index).takeIf { it < pages })
        }

    fun spreadOf(
        page: Int,
        pages: Int,
        twoUp: Boolean,
    ): Int {
        // Out-of-range pages are clamped to the nearest end. With no pages, the result is spread
        // 0.
        val p = page.coerceIn(0, (pages - 1).coerceAtLeast(0))
        // This inverts spread(): page 0 maps to spread 0, and pages 1 and 2 map to spread 1.
        return if (twoUp) (p + 1) / 2 else p
    }

    /** The lowest page shown in the spread, or 0 if it shows none. */
    fun firstPage(
        index: Int,
        pages: Int,
        twoUp: Boolean,
    ): Int = spread(index, pages, twoUp).pages.minOrNull() ?: 0

    /** "3 / 842" or "22–23 / 842". */
    fun label(
        index: Int,
        pages: Int,
        twoUp: Boolean,
    ): String {
        val shown = spread(index, pages, twoUp).pages.map { it + 1 }
        val which =
            when (shown.size) {
                0 -> ""
                1 -> "${shown[0]}"
                else -> "${shown[0]}–${shown[1]}"
            }
        // A spread past the end shows no page, so the label is empty rather than " / n".
        return if (which.isEmpty()) "" else "$which / $pages"
    }

    /** The pages shown side by side; either side may be empty. */
    data class Spread(
        val left: Int?,
        val right: Int?,
    ) {
        val pages: List<Int> get() = listOfNotNull(left, right)
    }
}
