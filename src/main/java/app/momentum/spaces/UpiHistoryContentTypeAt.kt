/*
 * Turns a per-transaction content-type function into an index lookup over a fixed transaction
 * list.
 */
package app.momentum.spaces

import app.momentum.account.UpiTxn

internal class UpiHistoryContentTypeAt(
    private val contentType: (UpiTxn) -> Any?,
    private val items: List<UpiTxn>,
) : (Int) -> Any? {
    override fun invoke(index: Int) = contentType(items[index])
}
