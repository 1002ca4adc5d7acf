/*
 * Wraps SwitcherSettings.chooseReelOnDot as a Boolean function value that forwards each call.
 */
package app.momentum.spaces

private class ChooseReelOnDotFunction(private val receiver: SwitcherSettings) : (Boolean) -> Unit {
    override operator fun invoke(enabled: Boolean) = receiver.chooseReelOnDot(enabled)
}
