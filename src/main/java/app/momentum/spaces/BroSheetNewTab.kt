/*
 * Wraps the controller's newTab call as a no-argument callback.
 */
package app.momentum.spaces

internal class BroSheetNewTab(val receiver: BroController) : () -> Unit {
    override fun invoke() = receiver.newTab()
}
