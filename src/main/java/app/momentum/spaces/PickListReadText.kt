package app.momentum.spaces

import android.app.Application
import android.net.Uri

// Reads at most the first 2,000,000 bytes as UTF-8; null if the stream can't be opened or read.
internal suspend fun pickListReadText(app: Application, uri: Uri): String? =
    runCatching {
        // The whole stream is read before truncating; a split multibyte character decodes as
        // U+FFFD.
        app.contentResolver.openInputStream(uri)?.use { input ->
            input.readBytes().take(2_000_000).toByteArray().toString(Charsets.UTF_8)
        }
    }.getOrNull()
