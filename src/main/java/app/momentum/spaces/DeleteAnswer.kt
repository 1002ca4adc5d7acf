package app.momentum.spaces

import app.momentum.account.BookDetail
import app.momentum.account.BooksClient

/** Removes one answer from a question on the book. */
suspend fun deleteAnswer(
    client: BooksClient,
    id: String,
    q: String,
    a: String,
): BookDetail = client.deleteAnswer(id, q, a)
