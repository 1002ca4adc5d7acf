package app.momentum.spaces.reels

import app.momentum.account.Post

/**
 * Request for the reel studio, optionally carrying a post to take the sound
 * from ([soundFromPost]) and the id of a draft ([draftId]).
 */
data class ReelStudioRequest(
    val soundFromPost: Post? = null,
    val draftId: String? = null,
    /** Creation time; keeps requests with the same payload unequal. */
    val at: Long = System.currentTimeMillis(),
)
