package app.momentum.account

import kotlin.math.max
import kotlin.math.min

/**
 * On-device photo look. A look has two layers:
 *   1. Adjustments — brightness/contrast/saturation/warmth/fade/vignette.
 *      The colour adjustments are composed into one 4x5 colour matrix ([matrix]).
 *   2. Preset — a named [Filter] that is a recipe of those same adjustments.
 *
 * [highlights], [shadows] and [sharpness] run as a separate pixel pass.
 */
data class PhotoLook(
    val filter: String = "original",
    val brightness: Int = 0,
    val contrast: Int = 0,
    val saturation: Int = 0,
    val warmth: Int = 0,
    val fade: Int = 0,
    val vignette: Int = 0,
    /** 0–100: how strongly the preset recipe is applied. */
    val strength: Int = 100,
    /** -100..100 tone curve: 0 = neutral. positive lifts bright areas, negative pulls them down. */
    val highlights: Int = 0,
    val shadows: Int = 0,
    /** 0..100 sharpening amount (0 = off). */
    val sharpness: Int = 0,
) {
    /**
     * These three are not part of the colour matrix, so the extra pixel pass is only needed when
     * one of them is nonzero.
     */
    val needsPixelPass: Boolean get() = highlights != 0 || shadows != 0 || sharpness != 0
    /** True when this look renders untouched. */
    val isOriginal: Boolean
        get() = copy(filter = "original", strength = 100) == PhotoLook() && (filter == "original" || strength <= 0)

    data class Filter(val id: String, val name: String, val base: PhotoLook)

    /** Built-in presets — recipes of the same adjustments. */
    companion object {
        val FILTERS = listOf(
            Filter("original", "Normal",    PhotoLook()),
            Filter("sunrise",  "Sunrise",   PhotoLook(contrast = 12, brightness = 4,  warmth = 35)),
            Filter("chai",     "Chai",      PhotoLook(saturation = -25, warmth = 45, fade = 20)),
            Filter("monsoon",  "Monsoon",   PhotoLook(saturation = -15, warmth = -30, fade = 15)),
            Filter("marina",   "Marina",    PhotoLook(saturation = 20,  contrast = 8, warmth = -20)),
            Filter("vivid",    "Vivid",     PhotoLook(saturation = 40,  contrast = 18)),
            Filter("neon",     "Neon",      PhotoLook(saturation = 60,  contrast = 25, warmth = -10)),
            Filter("golden",   "Golden",    PhotoLook(warmth = 30, brightness = 10, saturation = 10)),
            Filter("mist",     "Mist",      PhotoLook(fade = 45, brightness = 6, saturation = -20)),
            Filter("retro",    "Retro",     PhotoLook(warmth = 25, fade = 35, contrast = -10)),
            Filter("mono",     "Mono",      PhotoLook(saturation = -100)),
            Filter("noir",     "Noir",      PhotoLook(saturation = -100, contrast = 40, vignette = 35)),
        )

        val IDENTITY = floatArrayOf(
            1f, 0f, 0f, 0f, 0f,
            0f, 1f, 0f, 0f, 0f,
            0f, 0f, 1f, 0f, 0f,
            0f, 0f, 0f, 1f, 0f,
        )

        private fun offset(r: Float, g: Float, b: Float) = floatArrayOf(
            1f, 0f, 0f, 0f, r,
            0f, 1f, 0f, 0f, g,
            0f, 0f, 1f, 0f, b,
            0f, 0f, 0f, 1f, 0f,
        )

        /** Saturation matrix blending toward Rec.709 luma. */
        private fun saturationM(s: Float): FloatArray {
            // The Rec.709 weights sum to 1, so grey inputs stay grey at any s.
            val sr = (1f - s) * 0.2126f
            val sg = (1f - s) * 0.7152f
            val sb = (1f - s) * 0.0722f
            return floatArrayOf(
                sr + s, sg, sb, 0f, 0f,
                sr, sg + s, sb, 0f, 0f,
                sr, sg, sb + s, 0f, 0f,
                0f, 0f, 0f, 1f, 0f,
            )
        }

        /** 4x5 matrix product: result applies [b] first, then [a]. */
        fun concat(a: FloatArray, b: FloatArray): FloatArray {
            val out = FloatArray(20)
            for (r in 0 until 4) {
                for (c in 0 until 5) {
                    // Only the constant column carries a's offset; b's offsets pass through a's
                    // linear part.
                    var s = if (c == 4) a[r * 5 + 4] else 0f
                    for (k in 0 until 4) s += a[r * 5 + k] * b[k * 5 + c]
                    out[r * 5 + c] = s
                }
            }
            return out
        }

        private fun channel(out: FloatArray, r: Int, g: Int, b: Int, row: Int): Int {
            // Alpha is taken as 255 (opaque) when the alpha column contributes.
            val v = out[row * 5] * r + out[row * 5 + 1] * g + out[row * 5 + 2] * b +
                out[row * 5 + 3] * 255f + out[row * 5 + 4]
            return max(0f, min(255f, v)).toInt()
        }

        /** Runs [m] over one colour, clamping each channel to 0..255. */
        fun apply(m: FloatArray, r: Int, g: Int, b: Int): Triple<Int, Int, Int> =
            Triple(channel(m, r, g, b, 0), channel(m, r, g, b, 1), channel(m, r, g, b, 2))
    }

    /** Preset recipe scaled by strength, plus the own adjustment deltas. Pixel-pass values carry through clamped. */
    fun combined(): PhotoLook {
        // An unknown filter id falls back to a neutral base, so only the look's own adjustments
        // apply.
        val f = FILTERS.firstOrNull { it.id == filter }?.base ?: PhotoLook()
        val s = strength.coerceIn(0, 100)
        // Integer division truncates. For example, warmth 35 at strength 50 gives 17, then the
        // delta is added. Fade and vignette floor at 0.
        fun b(base: Int, delta: Int, min: Int = -100) = (base * s / 100 + delta).coerceIn(min, 100)
        // Strength is already folded into the values, so the result reports 100.
        return PhotoLook(filter,
            b(f.brightness, brightness),
            b(f.contrast, contrast),
            b(f.saturation, saturation),
            b(f.warmth, warmth),
            b(f.fade, fade, 0),
            b(f.vignette, vignette, 0),
            100,
            highlights.coerceIn(-100, 100), shadows.coerceIn(-100, 100), sharpness.coerceIn(0, 100),
        )
    }

    /** 256-entry 0–255→0–255 tone curve. Row value = input index. neutral (0/0) = identity. */
    fun toneCurve(): IntArray {
        val t = IntArray(256)
        // Both bumps are zero at x = 0 and x = 1, so black and white stay fixed. The shadow term
        // peaks at x = 1/3 with weight about 0.59, so shadows 100 lifts that level by about 38.
        val h = highlights / 100f * 0.25f
        val sh = shadows / 100f * 0.25f
        for (i in 0..255) {
            val x = i / 255f
            val y = x + sh * ((1 - x) * (1 - x) * x * 4f) + h * (x * x * (1 - x) * 4f)
            // Adding 0.5 rounds to the nearest level, and the clamp keeps the result a valid byte.
            t[i] = (y * 255f + 0.5f).toInt().coerceIn(0, 255)
        }
        return t
    }

    /** The composed 4x5 matrix (saturation->contrast->brightness->warmth->fade). */
    fun matrix(): FloatArray {
        val c = combined()
        // With no adjustments, the shared IDENTITY array itself is returned.
        var m = IDENTITY
        // concat(other, m) applies m first, so the steps run in the order written below.
        fun comp(other: FloatArray) { m = concat(other, m) }
        // -100 gives factor 0, which is pure luma (grey); 100 gives factor 2.
        if (c.saturation != 0) comp(saturationM(1f + c.saturation / 100f))
        if (c.contrast != 0) {
            // The 0.2 floor stops contrast -100 from collapsing every pixel to flat grey.
            val k = (1f + c.contrast / 100f).coerceAtLeast(0.2f)
            // The offset keeps 128 fixed, since 128k + t = 128.
            val t = 128f * (1f - k)
            comp(floatArrayOf(k, 0f, 0f, 0f, t, 0f, k, 0f, 0f, t, 0f, 0f, k, 0f, t, 0f, 0f, 0f, 1f, 0f))
        }
        if (c.brightness != 0) {
            // Brightness 100 adds 80 to each channel.
            val o = c.brightness * 0.8f
            comp(offset(o, o, o))
        }
        if (c.warmth != 0) {
            val w = c.warmth * 0.25f
            // Warmth 100 shifts red +25, green +5 and blue −25.
            comp(offset(w, w * 0.2f, -w))
        }
        if (c.fade != 0) {
            // At fade 100, black maps to 40 and white to about 231.
            val keep = 1f - c.fade / 100f * 0.25f
            val lift = c.fade / 100f * 0.25f * 160f
            comp(floatArrayOf(keep, 0f, 0f, 0f, lift, 0f, keep, 0f, 0f, lift, 0f, 0f, keep, 0f, lift, 0f, 0f, 0f, 1f, 0f))
        }
        return m
    }
}
