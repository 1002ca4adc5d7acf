package app.momentum.account

/** One person who saw a story, and when. */
data class StoryViewer(val profileId: String, val name: String, val at: Long)
