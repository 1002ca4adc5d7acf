package app.momentum.spaces

import app.momentum.account.BookDetail
import app.momentum.account.BooksClient

/** Answers a question on the book with the trimmed text. */
suspend fun answerQuestion(
    client: BooksClient,
    id: String,
    q: String,
    text: String,
): BookDetail = client.answer(id, q, text.trim())
