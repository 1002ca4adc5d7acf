/*
 * Callback that asks the view model to pay the captured UPI request.
 */
package app.momentum.spaces

import app.momentum.account.UpiRequest

internal class UpiHomePayAction(
    private val upi: UpiViewModel,
    private val request: UpiRequest,
) : () -> Unit {
    override fun invoke() { upi.payRequest(request) }
}
