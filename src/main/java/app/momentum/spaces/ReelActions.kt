package app.momentum.spaces

/**
 * The current reel's actions and counts, for rendering the reel's
 * action rail.
 */
class ReelActions(
    val key: String,
    val liked: Boolean,
    val likes: Int,
    /** May be null. */
    val comments: Int?,
    val saved: Boolean,
    val onLike: () -> Unit,
    /** null = no comment action available. */
    val onComment: (() -> Unit)?,
    val onSave: () -> Unit,
    val onShare: () -> Unit,
    /** Whether the like count is hidden. */
    val countHidden: Boolean = false,
)
