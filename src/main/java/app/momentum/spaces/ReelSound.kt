package app.momentum.spaces

import java.io.File

/**
 * The sound of a reel: the post it belongs to, its display name and
 * its audio file.
 */
data class ReelSound(
    val postId: String,
    /** Display name of the sound. */
    val name: String,
    /** Local audio file. */
    val file: File,
)
