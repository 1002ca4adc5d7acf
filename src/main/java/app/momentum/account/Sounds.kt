package app.momentum.account

/**
 * A caption's Sound reference: a line of the form
 * [PREFIX]_momentum://post/<id>_ pointing at the post the sound comes from.
 */
object Sounds {
    private const val PREFIX = "♪ Sound · "

    /** The caption line for a sound pointing at [postId]. */
    fun line(postId: String): String = "$PREFIX${ShareLink.post(postId)}"

    /**
     * The trimmed [caption] followed by the Sound line for [postId],
     * separated by a blank line; an empty caption yields just the line.
     */
    fun withSound(caption: String, postId: String): String =
        listOf(caption.trim(), line(postId)).filter { it.isNotEmpty() }.joinToString("\n\n")

    /** The post [caption] borrows its sound from, or null when it borrows nothing. */
    fun sourceId(caption: String): String? {
        // The *last* sound line wins if there are somehow several.
        val hit = LINE.findAll(caption).lastOrNull()
        // Group 1 is the post id: 6 to 64 letters, digits or hyphens.
        return hit?.groupValues?.get(1)
    }

    /** [caption] without its Sound lines. */
    fun strip(caption: String): String {
        // Captions without the prefix return untouched, so trailing whitespace is only trimmed
        // when a line may go.
        if (!caption.contains(PREFIX)) return caption
        // Removal leaves the blank-line separator behind; trimEnd drops it.
        return LINE.replace(caption, "").trimEnd()
    }

    /** The room the sound line takes up in a caption. */
    fun room(postId: String): Int = line(postId).length + 2  // + the blank line

    // One pattern shared by [sourceId] and [strip] so they cannot drift apart.
    private val LINE = Regex("(?m)^♪ Sound · momentum://post/([A-Za-z0-9-]{6,64})[ \\t]*$")
}
