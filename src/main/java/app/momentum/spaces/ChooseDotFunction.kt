/*
 * Wraps SwitcherSettings.chooseDot as a String function value that forwards each call.
 */
package app.momentum.spaces

private class ChooseDotFunction(private val receiver: SwitcherSettings) : (String) -> Unit {
    override operator fun invoke(dot: String) = receiver.chooseDot(dot)
}
