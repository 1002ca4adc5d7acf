/*
 * Wraps the view model's publishUpload call as a no-argument function object.
 */
package app.momentum.spaces

internal class PublishUploadAction(private val receiver: WatchViewModel) : () -> Unit {
    override fun invoke() { receiver.publishUpload() }
}
