package app.momentum.account

import kotlin.math.max
import kotlin.math.min

/** Pixel passes on ARGB int arrays; no Android dependency. */
object PixelOps {
    /** Per-channel 256-entry LUT; alpha untouched. neutral LUT is identity. */
    fun tone(px: IntArray, lut: IntArray) {
        for (i in px.indices) {
            val c = px[i]
            // Red, green and blue go through the same table; alpha bits are masked through.
            px[i] = (c and 0xFF000000.toInt()) or (lut[(c shr 16) and 0xFF] shl 16) or (lut[(c shr 8) and 0xFF] shl 8) or lut[c and 0xFF]
        }
    }

    /** Amount 0..1.5; radius is fixed at the immediate 3x3 neighbourhood (boundaries clamp). */
    fun sharpen(px: IntArray, w: Int, h: Int, sharpness: Int) {
        // Images narrower or shorter than 3 pixels are left unchanged.
        if (sharpness <= 0 || w < 3 || h < 3) return
        val k = sharpness.coerceIn(0, 100) / 100f * 1.5f
        // Neighbours are read from this copy, so already-sharpened pixels never feed later ones.
        val src = px.copyOf()
        // `y − 1` / `y + 1` clamp independently at the image edges.
        for (y in 0 until h) {
            val ym = max(0, y - 1) * w
            val y0 = y * w
            val yp = min(h - 1, y + 1) * w
            for (x in 0 until w) {
                val xm = max(0, x - 1)
                val xp = min(w - 1, x + 1)
                var r = 0; var g = 0; var b = 0
                for (base in intArrayOf(ym, y0, yp)) for (i in intArrayOf(xm, x, xp)) {
                    val c = src[base + i]
                    r += (c shr 16) and 0xFF; g += (c shr 8) and 0xFF; b += c and 0xFF
                }
                // Pushes the pixel away from the 3x3 mean, which includes itself. At k = 1.5 a
                // difference of 10 becomes 25.
                fun s(cv: Int, sum: Int) = (cv + k * (cv - sum / 9f)).toInt().coerceIn(0, 255)
                val c = src[y0 + x]
                px[y0 + x] = (c and 0xFF000000.toInt()) or (s((c shr 16) and 0xFF, r) shl 16) or (s((c shr 8) and 0xFF, g) shl 8) or s(c and 0xFF, b)
            }
        }
    }
}
