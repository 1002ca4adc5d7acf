package app.momentum.account

import org.json.JSONObject

/**
 * Image crop settings. The default value is the identity crop.
 */
data class Crop(
    val aspect: String = "free", // "circle" marks a circular crop
    val cx: Float = 0.5f, // crop centre x, normalised
    val cy: Float = 0.5f, // crop centre y, normalised
    val w: Float = 1f, // crop width, normalised
    val h: Float = 1f, // crop height, normalised
    val quarterTurns: Int = 0, // rotation in 90° steps
    val angle: Float = 0f, // fine rotation
    val flipH: Boolean = false,
    val flipV: Boolean = false,
) {
    /**
     * A circular crop never counts as identity, even at full frame; turns are compared modulo 4,
     * so 4 or -4 also qualify.
     */
    val isIdentity: Boolean
        get() =
            cx == 0.5f && cy == 0.5f && w == 1f && h == 1f &&
                quarterTurns % 4 == 0 && angle == 0f && !flipH && !flipV &&
                aspect != "circle"

    val circle: Boolean get() = aspect == "circle"

    fun toJson(): JSONObject =
        JSONObject().apply {
            put("aspect", aspect)
            put("cx", cx.toDouble())
            put("cy", cy.toDouble())
            put("w", w.toDouble())
            put("h", h.toDouble())
            // floorMod keeps stored turns within 0..3 even for negative input, e.g. -1 becomes 3
            // and 5 becomes 1.
            put("quarterTurns", Math.floorMod(quarterTurns, 4))
            put("angle", angle.toDouble())
            put("flipH", flipH)
            put("flipV", flipV)
        }

    companion object {
        /**
         * Missing keys fall back to the identity defaults, so an empty object yields Crop().
         */
        fun fromJson(j: JSONObject): Crop =
            Crop(
                aspect = j.optString("aspect", "free"),
                cx = j.optDouble("cx", 0.5).toFloat(),
                cy = j.optDouble("cy", 0.5).toFloat(),
                w = j.optDouble("w", 1.0).toFloat(),
                h = j.optDouble("h", 1.0).toFloat(),
                quarterTurns = j.optInt("quarterTurns", 0),
                angle = j.optDouble("angle", 0.0).toFloat(),
                flipH = j.optBoolean("flipH"),
                flipV = j.optBoolean("flipV"),
            )
    }
}
