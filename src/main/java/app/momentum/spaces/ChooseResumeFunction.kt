/*
 * Wraps WatchViewModel.chooseResume as a Boolean function value that forwards each call.
 */
package app.momentum.spaces

private class ChooseResumeFunction(private val receiver: WatchViewModel) : (Boolean) -> Unit {
    override operator fun invoke(enabled: Boolean) = receiver.chooseResume(enabled)
}
