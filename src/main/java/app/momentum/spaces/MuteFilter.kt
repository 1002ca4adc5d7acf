package app.momentum.spaces

/**
 * Drop entries whose author the current user has muted. The user's own
 * entries are always kept.
 */
object MuteFilter {

    fun <T> keep(items: List<T>, author: (T) -> String, muted: Set<String>, me: String?): List<T> {
        // With nothing muted, the original list is returned as is.
        if (muted.isEmpty()) return items
        // When me is null no author matches it, so nobody is exempt.
        return items.filter { author(it).let { a -> a == me || a !in muted } }
    }
}
