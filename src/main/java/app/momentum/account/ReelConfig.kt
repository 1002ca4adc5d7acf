package app.momentum.account

import org.json.JSONObject

/**
 * Reel upload caps parsed from the server config JSON; missing fields fall back
 * to defaults, and maxSeconds and chunkBytes are clamped.
 */
data class ReelConfig(
    val maxSeconds: Int = 60,
    val maxBytes: Long = 20L shl 20,
    val chunkBytes: Int = 4 shl 20,
    val maxLongSide: Int = 1920,
    // Per-user gallery quota; 0 when the server doesn't return one.
    val quotaBytes: Long = 0L,
    // Bytes already counted against quotaBytes.
    val usedBytes: Long = 0L
) {
    /**
     * Uses the constructor defaults, e.g. 60 s rather than the 90 s fallback in from().
     */
    companion object {
        val LEGACY = ReelConfig()
        /**
         * Only maxSeconds and chunkBytes are clamped; missing quota fields read as 0.
         */
        fun from(j: JSONObject) = ReelConfig(
            maxSeconds = j.optInt("maxSeconds", 90).coerceIn(5, 600),
            maxBytes = j.optLong("maxBytes", 160L shl 20),
            chunkBytes = j.optInt("chunkBytes", 4 shl 20).coerceIn(256 shl 10, 8 shl 20),
            maxLongSide = j.optInt("maxLongSide", 1920),
            quotaBytes = j.optLong("quotaBytes"),
            usedBytes = j.optLong("usedBytes")
        )
    }
}
