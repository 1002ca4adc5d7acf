package app.momentum.account

/**
 * One entry in the phone-local device directory: the server-issued ids for
 * this phone, and the alias of the key that belongs to it.
 */
data class DeviceRecord(
    val deviceId: String,
    val userId: String,
    val activeId: String,
    val keyAlias: String,
)
