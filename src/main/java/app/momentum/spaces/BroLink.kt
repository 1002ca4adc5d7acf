/*
 * Holds one link's title and URL as an immutable value.
 */
package app.momentum.spaces

data class BroLink(val title: String, val url: String)
