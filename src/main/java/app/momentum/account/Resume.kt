package app.momentum.account

/**
 * A media item's resume mark: playback position and duration.
 */
data class Resume(val id: String, val position: Long, val duration: Long)
