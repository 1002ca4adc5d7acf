package app.momentum.spaces

import app.momentum.account.BooksClient
import app.momentum.account.CoreError

/** Loads one book's detail into the model's cache. */
suspend fun openBook(
    client: BooksClient,
    id: String,
    model: BooksViewModel,
) {
    // Any failure sets a model message and keeps the cached detail; only a 404 also closes the
    // book.
    runCatching { client.detail(id) }
        .onSuccess { model.details[id] = it }
        .onFailure {
            model.error = model.message(it)
            // The book is gone: close it and reload the list.
            if (it is CoreError && it.status == 404) {
                model.openBook = null
                model.refresh()
            }
        }
}
