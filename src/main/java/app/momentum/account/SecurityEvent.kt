package app.momentum.account

/**
 * One row of the recent-activity list.
 */
data class SecurityEvent(
    val id: String,
    val kind: String, // e.g. "device-added"
    val text: String,
    val at: Long, // epoch millis
) {
    /** True when a new device joined the account. */
    val newDevice: Boolean
        get() = kind.replace('_', '-').lowercase() in setOf("device-added", "new-device", "device")
}
