/*
 * Wraps WatchViewModel.chooseDataSaver as a Boolean function value that forwards each call.
 */
package app.momentum.spaces

private class ChooseDataSaverFunction(private val receiver: WatchViewModel) : (Boolean) -> Unit {
    override operator fun invoke(enabled: Boolean) = receiver.chooseDataSaver(enabled)
}
