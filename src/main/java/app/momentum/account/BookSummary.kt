package app.momentum.account

/** One shared book, as the shelf knows it. */
data class BookSummary(
    val id: String,
    val title: String,
    val author: String,
    val subject: String,
    val pages: Int,
    val sizeBytes: Long,
    val hasCover: Boolean,
    val likes: Int,
    val liked: Boolean,
    val questions: Int,
    val uploadedBy: String,
    val created: String,
    val mine: Boolean,
    val sha256: String = "",
    val category: String = "",
)
