package app.momentum.account

/**
 * A named collection of [stories].
 *
 * [cover] is the id of the story used as the cover.
 */
data class Highlight(
    val id: String,
    val title: String,
    val cover: String?,
    val stories: List<Post>,
) {
    // Falls back to the first story when no story matches [cover].
    val coverStory: Post
        get() = stories.firstOrNull { it.id == cover } ?: stories.first()
}
