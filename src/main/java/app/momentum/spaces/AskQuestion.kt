package app.momentum.spaces

import app.momentum.account.BookDetail
import app.momentum.account.BooksClient

/** Asks a question (trimmed text) on the book. */
suspend fun askQuestion(
    client: BooksClient,
    id: String,
    text: String,
): BookDetail = client.ask(id, text.trim())
