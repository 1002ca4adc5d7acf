/*
 * Wraps SwitcherSettings.chooseSlideIsland as a Boolean function value that forwards each call.
 */
package app.momentum.spaces

private class ChooseSlideIslandFunction(private val receiver: SwitcherSettings) : (Boolean) -> Unit {
    override operator fun invoke(enabled: Boolean) = receiver.chooseSlideIsland(enabled)
}
