package app.momentum.spaces

import java.io.File

/**
 * A book being prepared: the PDF on disk, its page count and size,
 * its cover, and the editable fields, until it is `confirmed`.
 */
data class BookDraft(
    val file: File,
    val pages: Int,
    val sizeBytes: Long,
    val cover: File,
    val title: String = "",
    val author: String = "",
    val subject: String = "",
    val description: String = "",
    val rights: String = "",
    val confirmed: Boolean = false,
    val ownCover: Boolean = false,
)
