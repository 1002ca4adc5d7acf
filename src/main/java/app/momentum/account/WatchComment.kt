package app.momentum.account

/** A comment with its author name and creation time. */
data class WatchComment(val id: String, val name: String, val body: String, val created: Long)
