/*
 * Describes one tab, and each default instance gets a fresh random id.
 */
package app.momentum.spaces

import java.util.UUID

data class BroTab(
    val id: String = UUID.randomUUID().toString(),
    val url: String = "",
    val title: String = "New tab",
)
