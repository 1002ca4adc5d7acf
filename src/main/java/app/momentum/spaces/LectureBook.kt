package app.momentum.spaces

/** A study book: its title and an optional reference. */
data class LectureBook(
    val title: String,
    val ref: String?,
)
