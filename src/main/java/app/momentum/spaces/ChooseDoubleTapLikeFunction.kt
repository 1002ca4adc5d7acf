/*
 * Wraps SwitcherSettings.chooseDoubleTapLike as a Boolean function value that forwards each call.
 */
package app.momentum.spaces

private class ChooseDoubleTapLikeFunction(private val receiver: SwitcherSettings) : (Boolean) -> Unit {
    override operator fun invoke(enabled: Boolean) = receiver.chooseDoubleTapLike(enabled)
}
