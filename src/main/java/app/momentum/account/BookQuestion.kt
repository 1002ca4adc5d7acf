package app.momentum.account

/** One question on a shared book. */
data class BookQuestion(
    val id: String,
    val name: String,
    val text: String,
    val at: String,
    val mine: Boolean,
    val canDelete: Boolean,
    val answers: List<BookAnswer>,
)
