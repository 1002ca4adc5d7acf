/*
 * Runs the model cache's trim with the given file.
 */
package app.momentum.spaces

import java.io.File

private class TrimCache(private val model: FilePreviewViewModel, private val f: File) {
    suspend operator fun invoke() {
        model.cache.trim(f)
    }
}
