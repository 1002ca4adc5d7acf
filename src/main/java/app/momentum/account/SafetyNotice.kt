/*
 * Holds one safety notice as built by SafetyClient.notices.
 */
package app.momentum.account

data class SafetyNotice(
    val id: String,
    val type: String,
    val from: String,
    val title: String,
    val body: String,
    val at: Long,
    val read: Boolean,
)
