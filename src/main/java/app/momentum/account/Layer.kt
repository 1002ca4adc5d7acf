/*
 * Holds one photo annotation layer and converts it to and from JSON. toJson writes only the keys
 * that matter for the layer's kind, and fromJson fills any absent key with the same default the
 * constructor uses. This lets a sparse object round-trip to an equal layer. Colours pass through
 * PhotoEdits.hex and PhotoEdits.parseHex in both directions.
 */
package app.momentum.account

import org.json.JSONObject

/**
 * A photo annotation layer — text, emoji or shape — with its position,
 * size, scale and rotation, read from and written to JSON.
 */
data class Layer(
    val id: String,
    val kind: String,                 // "text" | "emoji" | "shape"
    val text: String = "",
    val font: String = "sans",
    val color: Long = 0xFFFFFFFF,     // ink/shape colour, 0xAARRGGBB
    val box: String = "none",
    val boxColor: Long = 0xFF000000,
    val align: String = "center",
    val shape: String = "",           // heart | star | circle | ring | arrow | burst
    val x: Float = 0.5f,
    val y: Float = 0.5f,
    val size: Float = 0.08f,
    val scale: Float = 1f,
    val rotation: Float = 0f
) {
    fun toJson(): JSONObject = JSONObject().apply {
        put("id", id); put("kind", kind)
        // Text is stored for text and emoji layers only; a shape layer omits it, and fromJson's
        // optString then reads it back as an empty string.
        if (kind == "text" || kind == "emoji") put("text", text)
        if (kind == "text") {
            put("font", font); put("box", box)
            put("boxColor", PhotoEdits.hex(boxColor)); put("align", align)
        }
        if (kind == "shape") put("shape", shape)
        // Emoji layers write no colour, so on reading they fall back to the "#FFFFFFFF" default.
        if (kind != "emoji") put("color", PhotoEdits.hex(color))
        put("x", x); put("y", y); put("size", size)
        put("scale", scale); put("rotation", rotation)
    }

    companion object {
        val SHAPES = listOf("heart", "star", "circle", "ring", "arrow", "burst")

        /**
         * getString throws a JSONException when id or kind is missing, so these two keys are
         * required; every other key is optional.
         */
        fun fromJson(j: JSONObject) = Layer(
            id = j.getString("id"),
            kind = j.getString("kind"),
            text = j.optString("text"),
            font = j.optString("font", "sans"),
            color = PhotoEdits.parseHex(j.optString("color", "#FFFFFFFF")),
            box = j.optString("box", "none"),
            boxColor = PhotoEdits.parseHex(j.optString("boxColor", "#FF000000")),
            align = j.optString("align", "center"),
            shape = j.optString("shape"),
            x = j.optDouble("x", 0.5).toFloat(),
            y = j.optDouble("y", 0.5).toFloat(),
            size = j.optDouble("size", 0.08).toFloat(),
            scale = j.optDouble("scale", 1.0).toFloat(),
            rotation = j.optDouble("rotation", 0.0).toFloat()
        )
    }
}
