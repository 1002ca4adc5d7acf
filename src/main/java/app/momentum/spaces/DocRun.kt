package app.momentum.spaces

/** A run of text sharing one inline style — the atom of native rich editing. */
data class DocRun(
    val text: String,
    val bold: Boolean = false,
    val italic: Boolean = false,
    val underline: Boolean = false,
)
