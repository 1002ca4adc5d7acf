/*
 * Callback that asks the view model to decline the captured UPI request.
 */
package app.momentum.spaces

import app.momentum.account.UpiRequest

internal class UpiHomeDeclineAction(
    private val upi: UpiViewModel,
    private val request: UpiRequest,
) : () -> Unit {
    override fun invoke() { upi.decline(request) }
}
