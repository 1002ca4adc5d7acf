/*
 * Turns a per-transaction key function into an index lookup over a fixed transaction list.
 */
package app.momentum.spaces

import app.momentum.account.UpiTxn

internal class UpiHistoryKeyAt(
    private val key: (UpiTxn) -> Any,
    private val items: List<UpiTxn>,
) : (Int) -> Any? {
    override fun invoke(index: Int) = key(items[index])
}
