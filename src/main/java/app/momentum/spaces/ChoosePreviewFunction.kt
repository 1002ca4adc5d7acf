/*
 * Wraps SwitcherSettings.choosePreview as a Boolean function value that forwards each call.
 */
package app.momentum.spaces

private class ChoosePreviewFunction(private val receiver: SwitcherSettings) : (Boolean) -> Unit {
    override operator fun invoke(enabled: Boolean) = receiver.choosePreview(enabled)
}
