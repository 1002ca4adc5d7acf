/*
 * Converts a percentage to the model's fraction: 50 sets progress to 0.5.
 */
package app.momentum.spaces

private class DownloadProgressUpdate(private val model: FilePreviewViewModel, private val p: Int) {
    suspend operator fun invoke() {
        model.progress = p / 100f
    }
}
