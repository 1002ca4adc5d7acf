package app.momentum.spaces

import app.momentum.account.BookDetail
import app.momentum.account.BookSummary
import app.momentum.account.BooksClient

/** Toggles the like and returns the book's detail. */
suspend fun likeBook(
    client: BooksClient,
    id: String,
    now: BookSummary,
): BookDetail = client.like(id, !now.liked)
