/*
 * Wraps SwitcherSettings.chooseTheme as a String function value that forwards each call.
 */
package app.momentum.spaces

private class ChooseThemeFunction(private val receiver: SwitcherSettings) : (String) -> Unit {
    override operator fun invoke(theme: String) = receiver.chooseTheme(theme)
}
