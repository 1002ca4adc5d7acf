package app.momentum.account

/**
 * One book: its metadata plus the questions people have asked on it, each
 * with its answers.
 */
data class BookDetail(
    val summary: BookSummary,
    val description: String,
    val rights: String,
    val active: Boolean,
    val canWithdraw: Boolean,
    val questions: List<BookQuestion>,
)
