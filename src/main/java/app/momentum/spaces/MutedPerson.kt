package app.momentum.spaces

/** A muted account and which of its content (posts, stories) is hidden. */
data class MutedPerson(
    val id: String,
    val name: String,
    val posts: Boolean = true,
    val stories: Boolean = true,
)
