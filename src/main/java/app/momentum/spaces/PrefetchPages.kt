/*
 * Keeps a page-image cache limited to the spreads around the current one, rendering missing pages
 * through the book and evicting the rest.
 */
package app.momentum.spaces

import androidx.compose.runtime.snapshots.SnapshotStateMap
import androidx.compose.ui.graphics.ImageBitmap
import app.momentum.account.BookLayout

/** Loads the pages of [spread] and its neighbours and drops every other cached page. */
private suspend fun prefetchPages(
    spread: Int,
    images: SnapshotStateMap<Int, ImageBitmap>,
    book: PdfBook,
    pxW: Int,
    pxH: Int,
    spreads: Int,
    n: Int,
    twoUp: Boolean,
) {
    // Example: spread 0 of 5 keeps spreads 0, 1 and 2, since -1 falls outside the range.
    val wanted =
        listOf(spread, spread + 1, spread - 1, spread + 2)
            .filter { it in 0 until spreads }
            .flatMap { BookLayout.spread(it, n, twoUp).pages }
    for (pp in wanted) {
        if (!images.containsKey(pp)) book.page(pp, pxW, pxH)?.let { images[pp] = it }
    }
    for (stale in images.keys.filter { it !in wanted }) images.remove(stale)
}
