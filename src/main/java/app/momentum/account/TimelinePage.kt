package app.momentum.account

/** One page of the timeline. [hasMore] = more posts may follow. */
data class TimelinePage(val posts: List<Post>, val hasMore: Boolean)
