package app.momentum.spaces

import app.momentum.account.Post

object NotInterestedLists {
    /**
     * Whether the list under [key] is affected by a change of [kind]: that
     * kind's foryou, following, explore and pin lists, "explore:all", and
     * tag lists whose last part is [kind].
     */
    fun affects(key: String, kind: String): Boolean {
        // With kind "art": "art:foryou" gives true, "explore:all" gives true for any kind,
        // "tag:x:art" gives true, and "art:other" gives false.
        val p = key.split(':')
        return when (p.firstOrNull()) {
            kind -> p.getOrNull(1) in setOf("foryou", "following", "explore", "pin")
            "explore" -> p.getOrNull(1) == "all"
            "tag" -> p.lastOrNull() == kind
            else -> false
        }
    }

    /** Put [post] back at its index, never twice. */
    fun reinsert(posts: List<Post>, index: Int, post: Post): List<Post> {
        if (posts.any { it.id == post.id }) return posts
        return posts.toMutableList().apply {
            // The index is clamped, so one past the end appends and a negative one prepends. The
            // input list stays unchanged.
            add(index.coerceIn(0, size), post)
        }
    }
}
