/*
 * Describes one saved passkey; site falls back to an empty string.
 */
package app.momentum.account

data class WebsitePasskey(
    val id: String,
    val name: String,
    val created: Long,
    val lastUsed: Long,
    val site: String = "",
)
