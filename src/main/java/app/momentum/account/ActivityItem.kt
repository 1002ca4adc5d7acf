package app.momentum.account

/**
 * One account activity entry: an event by [actorId] ([name]) at [at] concerning
 * [postId]; [reply] marks entries that are replies.
 */
data class ActivityItem(val actorId: String, val name: String, val at: Long, val postId: String, val reply: Boolean)
