package app.momentum.spaces

import java.io.File

/** The two actions offered for a fetched file: share it, or save a copy. */
class FileActions(
    /** Hands the file to the share sheet. */
    val share: (File) -> Unit,

    /** Saves a copy of the file. */
    val saveCopy: (File) -> Unit,
)
