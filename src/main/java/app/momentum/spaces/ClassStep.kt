package app.momentum.spaces

/**
 * The steps of following a class: enter a code, pick a class, sit in a live one, or see that it ended.
 */
internal sealed interface ClassStep {
    /** Not in a class — enter a code. */
    data class Enter(val code: String = "", val error: String? = null, val busy: Boolean = false) : ClassStep

    /**
     * The code led to a board — pick one of its [classes]. [classId] is the selected class, if any.
     */
    data class Choose(
        val code: String,
        val board: String,
        val classes: List<TeachClass>,
        val classId: String?,
        /** The board's header name. */
        val subject: String,
        val busy: Boolean = false,
        val error: String? = null,
    ) : ClassStep

    /** In a live class. */
    data class Live(
        val cls: LiveClass,
        val ending: Boolean = false,
        val error: String? = null,
        /** Confirmation text after a send; null until one is set. */
        val sent: String? = null,
    ) : ClassStep

    /** The class ended. */
    data class Ended(val title: String, val message: String, val sessionId: String? = null, val review: Boolean = false) : ClassStep
}
