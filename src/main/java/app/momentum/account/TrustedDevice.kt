/*
 * Plain value record describing one device, including whether it is current.
 */
package app.momentum.account

data class TrustedDevice(
    val id: String,
    val name: String,
    val created: Long,
    val lastUsed: Long,
    val current: Boolean,
)
