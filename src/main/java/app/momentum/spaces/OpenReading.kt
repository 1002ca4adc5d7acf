package app.momentum.spaces

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

/**
 * Writes a library reading to the device as a book file, then opens it.
 */
suspend fun openReading(
    reading: LibraryReading,
    model: BooksViewModel,
    id: String,
) {
    runCatching {
        withContext(Dispatchers.IO) {
            LibraryBook.write(reading, model.bookFile(id))
        }
    }.onSuccess {
        // State changes only once the file is written; on failure the open book and reading stay
        // as they were.
        model.localTitles[id] = reading.title
        model.fromLibrary = true
        model.openBook = null
        model.reading = id
        model.visible = true
    }.onFailure {
        model.notice = "This reading couldn't be opened as a book."
    }
}
