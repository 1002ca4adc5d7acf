package app.momentum.spaces

import app.momentum.account.UpiPayee
import app.momentum.account.UpiTxn

/** Starts a payment to the counterparty of a UPI transaction. */
class StartPayAction(private val upi: UpiViewModel, private val txn: UpiTxn) : () -> Unit {
    /**
     * The !! throws NullPointerException if counterparty or vpa is null, so use this only for
     * transactions that have both.
     */
    override fun invoke() { upi.startPay(UpiPayee(txn.counterparty!!, txn.vpa!!)) }
}
