/*
 * Withdraws a book by id through the client and returns its BookDetail.
 */
package app.momentum.spaces

import app.momentum.account.BookDetail
import app.momentum.account.BooksClient

internal suspend fun BooksClient.withdrawBook(id: String): BookDetail = withdraw(id)
