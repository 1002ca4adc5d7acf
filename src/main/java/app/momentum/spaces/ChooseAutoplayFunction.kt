/*
 * Wraps WatchViewModel.chooseAutoplay as a Boolean function value that forwards each call.
 */
package app.momentum.spaces

private class ChooseAutoplayFunction(private val receiver: WatchViewModel) : (Boolean) -> Unit {
    override operator fun invoke(enabled: Boolean) = receiver.chooseAutoplay(enabled)
}
