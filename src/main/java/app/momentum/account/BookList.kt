package app.momentum.account

/**
 * The books this person can see.
 */
data class BookList(
    val items: List<BookSummary>,
    val staff: Boolean,
    val canAdd: Boolean = false,
    val momentum: Boolean = false,
)
