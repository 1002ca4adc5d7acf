/*
 * Wraps the controller's clearData call as a no-argument callback.
 */
package app.momentum.spaces

internal class BroSheetClearData(val receiver: BroController) : () -> Unit {
    override fun invoke() = receiver.clearData()
}
