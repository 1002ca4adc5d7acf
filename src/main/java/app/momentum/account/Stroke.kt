/*
 * Converts a drawn stroke to and from org.json, storing its colour as a hex string through
 * PhotoEdits and its points as a flat numeric array.
 */
package app.momentum.account

import org.json.JSONArray
import org.json.JSONObject

data class Stroke(
    val tool: String,
    val color: Long,
    val width: Float,
    val points: List<Float>,
) {
    fun toJson(): JSONObject = JSONObject().apply {
        put("tool", tool)
        put("color", PhotoEdits.hex(color))
        put("width", width.toDouble())
        // Round to 4 decimal places.
        put("points", JSONArray().apply {
            // For example, 0.123456f becomes 1234.56, which rounds to 1235, and dividing by
            // 10000.0 gives 0.1235.
            points.forEach { put(Math.round(it * 10000f) / 10000.0) }
        })
    }
    companion object {
        /**
         * A missing colour, width or points array falls back to a default, but a missing "tool"
         * makes getString throw JSONException.
         */
        fun fromJson(j: JSONObject) = Stroke(
            tool = j.getString("tool"),
            color = PhotoEdits.parseHex(j.optString("color", "#FFFFFFFF")),
            width = j.optDouble("width", 0.01).toFloat(),
            points = j.optJSONArray("points")?.let { a ->
                (0 until a.length()).map { a.getDouble(it).toFloat() }
            } ?: emptyList(),
        )
    }
}
