/*
 * Click callback that sets its transaction as the view model's open receipt.
 */
package app.momentum.spaces

import app.momentum.account.UpiTxn

internal class UpiHistoryReceiptOpen(
    private val upi: UpiViewModel,
    private val txn: UpiTxn,
) : () -> Unit {
    override fun invoke() { upi.receiptOpen = txn }
}
