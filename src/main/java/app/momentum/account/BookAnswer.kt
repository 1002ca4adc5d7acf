/*
 * Holds one answer with flags for staff, uploader, own-answer and deletion state.
 */
package app.momentum.account

data class BookAnswer(
    val id: String,
    val name: String,
    val text: String,
    val at: String,
    val staff: Boolean,
    val uploader: Boolean,
    val mine: Boolean,
    val canDelete: Boolean,
    val momentum: Boolean = false,
)
