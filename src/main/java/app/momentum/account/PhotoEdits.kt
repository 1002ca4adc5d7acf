package app.momentum.account

import org.json.JSONArray
import org.json.JSONObject

/**
 * The whole non-destructive edit list for one photo: the crop, the look
 * controls, and the stickers/text drawn over it.
 *
 * Versioned: a reader refuses an edit list written by a newer format version.
 */
data class PhotoEdits(
    val crop: Crop = Crop(),
    val look: PhotoLook = PhotoLook(),
    val layers: List<Layer> = emptyList(),
    /** Freehand marks. */
    val strokes: List<Stroke> = emptyList(),
    /**
     * The active canvas ratio ("1:1", "4:5", …), or null for the free canvas.
     */
    val canvas: String? = null,
    /**
     * The exposed margin, ARGB. Dark by default.
     */
    val background: Long = 0xFF101014,
) {
    /**
     * Background is not checked, so a changed margin colour with no other edit still counts as
     * empty.
     */
    val isEmpty: Boolean
        get() = this == PhotoEdits() || (crop.isIdentity && look.isOriginal && layers.isEmpty() && strokes.isEmpty() && canvas == null)

    fun toJson(): JSONObject = JSONObject().apply {
        put("v", VERSION)
        put("crop", crop.toJson())
        put("look", JSONObject().apply {
            put("filter", look.filter)
            put("strength", look.strength)
            put("brightness", look.brightness)
            put("contrast", look.contrast)
            put("saturation", look.saturation)
            put("warmth", look.warmth)
            put("fade", look.fade)
            put("highlights", look.highlights)
            put("shadows", look.shadows)
            put("sharpness", look.sharpness)
            put("vignette", look.vignette)
        })
        put("layers", JSONArray().also { arr -> layers.forEach { arr.put(it.toJson()) } })
        put("strokes", JSONArray().also { arr -> strokes.forEach { arr.put(it.toJson()) } })
        // The key is left out for the free canvas; the reader turns a missing or empty "canvas"
        // into null.
        if (canvas != null) put("canvas", canvas)
        put("background", hex(background))
    }

    companion object {
        const val VERSION = 1

        fun fromJson(j: JSONObject): PhotoEdits {
            // A missing "v" is read as version 1; a higher version throws IllegalArgumentException
            // instead of dropping unknown fields.
            require(j.optInt("v", 1) <= VERSION) { "This edit list is from a newer app." }
            // Every other key is optional; a missing one falls back to its default.
            val look = j.optJSONObject("look") ?: JSONObject()
            return PhotoEdits(
                crop = j.optJSONObject("crop")?.let { Crop.fromJson(it) } ?: Crop(),
                look = PhotoLook(
                    filter = look.optString("filter", "original"),
                    brightness = look.optInt("brightness", 0),
                    contrast = look.optInt("contrast", 0),
                    saturation = look.optInt("saturation", 0),
                    warmth = look.optInt("warmth", 0),
                    fade = look.optInt("fade", 0),
                    vignette = look.optInt("vignette", 0),
                    strength = look.optInt("strength", 100),
                    highlights = look.optInt("highlights", 0),
                    shadows = look.optInt("shadows", 0),
                    sharpness = look.optInt("sharpness", 0),
                ),
                layers = j.optJSONArray("layers").objects().map { Layer.fromJson(it) },
                strokes = j.optJSONArray("strokes").objects().map { Stroke.fromJson(it) },
                canvas = j.optString("canvas").takeIf { it.isNotEmpty() },
                background = parseHex(j.optString("background", "#FF101014")),
            )
        }

        fun parse(text: String): PhotoEdits = fromJson(JSONObject(text))

        /**
         * A missing array reads as empty, but any element that is not an object throws.
         */
        internal fun JSONArray?.objects(): List<JSONObject> =
            if (this == null) emptyList() else List(length()) { getJSONObject(it) }

        /**
         * The mask keeps only the low 32 bits, so the result is always eight digits, e.g.
         * 0xFF101014 gives "#FF101014".
         */
        fun hex(argb: Long): String = "#%08X".format(argb and 0xFFFFFFFFL)

        /** Parses "#AARRGGBB", or "#RRGGBB" as fully opaque. */
        fun parseHex(s: String): Long {
            val v = s.removePrefix("#")
            // Six digits get full alpha, so "#101014" gives 0xFF101014. Any other length is parsed
            // as written, and a non-hex digit throws NumberFormatException.
            return (if (v.length == 6) "FF$v" else v).toLong(16)
        }
    }
}
