/*
 * Wraps the controller's toggleBookmark call as a no-argument callback.
 */
package app.momentum.spaces

internal class BroSheetToggleBookmark(val receiver: BroController) : () -> Unit {
    override fun invoke() = receiver.toggleBookmark()
}
