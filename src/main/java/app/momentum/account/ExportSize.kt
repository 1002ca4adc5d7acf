package app.momentum.account

import kotlin.math.min
import kotlin.math.roundToInt

/**
 * Target pixel sizes for exported images, by kind.
 */
object ExportSize {
    /** The story/profile targets are fixed canvases; the feed cap and the fallback keep the
     *  image's own aspect ratio. */
    fun forKind(kind: String, w: Float, h: Float): Pair<Int, Int> = when (kind) {
        "feed" -> fit(w, h, 1440, 1800)
        "story" -> 1080 to 1920
        "profile" -> 640 to 640
        else -> fit(w, h, 2048, 2048)
    }

    /** Downscale (w,h) to fit within (maxW,maxH) keeping aspect, never enlarging. */
    fun fit(w: Float, h: Float, maxW: Int, maxH: Int): Pair<Int, Int> {
        // Capping the ratio at 1 leaves small images at their own size. Example: 2880x3600 as feed
        // gives ratio 0.5, so 1440x1800.
        val ratio = min(1f, min(maxW / w, maxH / h))
        // Rounding very thin images can reach zero, so each side is kept at least 1 pixel.
        return kotlin.math.max(1, (w * ratio).roundToInt()) to
            kotlin.math.max(1, (h * ratio).roundToInt())
    }
}
