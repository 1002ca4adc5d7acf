/*
 * Wraps WatchViewModel.choosePreviews as a String function value that forwards each call.
 */
package app.momentum.spaces

private class ChoosePreviewsFunction(private val receiver: WatchViewModel) : (String) -> Unit {
    override operator fun invoke(previews: String) = receiver.choosePreviews(previews)
}
