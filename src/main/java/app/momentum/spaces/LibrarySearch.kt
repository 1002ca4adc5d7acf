package app.momentum.spaces

/**
 * Decides whether a launcher search query should surface the library row.
 * Matching is prefix-based against a fixed word list.
 */
object LibrarySearch {
    private val WORDS = listOf(
        "library", "libraries",
        "book", "books", "textbook", "textbooks",
        "read", "reading", "novel", "novels", "ebook", "ebooks",
        "", "",
        "", "",
        "",
        "", "",
        "", "",
    )

    /** True when [q] is one of the library words or a prefix of one. */
    fun matches(q: String): Boolean {
        val key = q.trim().lowercase()
        // Queries shorter than two characters never match.
        return key.length >= 2 && WORDS.any { it == key || it.startsWith(key) }
    }
}
