/*
 * Immutable value holding an episode's id, n, title and minutes.
 */
package app.momentum.account

data class Episode(val id: String, val n: Int, val title: String, val minutes: Int)
