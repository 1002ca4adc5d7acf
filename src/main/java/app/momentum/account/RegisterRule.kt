package app.momentum.account

/**
 * When to send a **fresh** register update — a pure decision with no network or clock of its own.
 *
 * Returns true when a register update is worth sending *now*:
 *  - [fingerprint] differs from [lastFingerprint]; or
 *  - [lastSentAt] is at least [DAY_MS] (24 h) old, so a steady state re-sends at most once a day; or
 *  - [now] is *before* [lastSentAt] (the device clock moved backwards).
 * Boundary: exactly [DAY_MS] elapsed is due.
 */
object RegisterRule {
    /**
     * 24 × 60 × 60 × 1000 = 86,400,000 ms. The trailing 1000L makes the product a Long.
     */
    const val DAY_MS: Long = 24 * 60 * 60 * 1000L

    /**
     * A null lastFingerprint never equals fingerprint, so the first call is always due.
     */
    fun due(lastSentAt: Long, lastFingerprint: String?, fingerprint: String, now: Long): Boolean =
        lastFingerprint != fingerprint || now - lastSentAt >= DAY_MS || now < lastSentAt

    /**
     * The registry key — the phone's fingerprint plus a short digest of the [sessionToken]
     * (the first 16 hex characters of its SHA-256), so the token itself never appears in the key.
     * Binding the same phone to a different session produces a different key.
     */
    fun key(info: PhoneInfo, sessionToken: String?): String {
        // A null token is hashed as an empty string, so null and "" give the same key.
        val who = Updates.sha256Hex((sessionToken ?: "").toByteArray()).take(16)
        return "${info.fingerprint}|s:$who"
    }
}
