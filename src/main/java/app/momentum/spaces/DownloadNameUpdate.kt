package app.momentum.spaces

import java.io.File

// Extracted from `download`: name update.
private class DownloadNameUpdate(private val model: FilePreviewViewModel, private val target: File) {
    /**
     * The display name follows the local file's name, not the source's.
     */
    suspend operator fun invoke() {
        model.name = target.name
    }
}
