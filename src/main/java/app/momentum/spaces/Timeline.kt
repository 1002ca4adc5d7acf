package app.momentum.spaces

import app.momentum.account.Post

/** A Space's posts, with loading and paging state. */
data class Timeline(
    val posts: List<Post> = emptyList(),
    val loading: Boolean = false,
    val loadingMore: Boolean = false,
    val error: String? = null,
    val hasMore: Boolean = false,
    val loaded: Boolean = false,
)
