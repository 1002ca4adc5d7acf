package app.momentum.spaces

import app.momentum.account.BookDetail
import app.momentum.account.BooksClient

/** Deletes a question from the book. */
suspend fun deleteQuestion(
    client: BooksClient,
    id: String,
    q: String,
): BookDetail = client.deleteQuestion(id, q)
