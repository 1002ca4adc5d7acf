/*
 * Loads a file for preview, wrapping any failure in a Result instead of throwing.
 */
package app.momentum.spaces

import androidx.compose.ui.graphics.ImageBitmap
import androidx.compose.ui.graphics.asImageBitmap
import java.io.File
import java.io.IOException

internal fun readDoc(f: File): Result<DocModel> = runCatching { f.inputStream().use { Docx.read(it) } }

/**
 * A failed decode yields a failure carrying a bare IOException.
 */
internal fun decodeImageBitmap(f: File): Result<ImageBitmap> =
    FilePreviewViewModel.decodeImage(f, 4096)?.asImageBitmap()?.let { Result.success(it) }
        ?: Result.failure(IOException())
