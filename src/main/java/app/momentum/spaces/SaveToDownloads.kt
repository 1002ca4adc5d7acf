/*
 * Saves a copy into the public Downloads/Momentum folder in two phases: it inserts a pending
 * MediaStore row, then streams the bytes and clears IS_PENDING so the entry becomes visible. Each
 * failure path returns the same localized error string instead of throwing.
 */
package app.momentum.spaces

import android.content.ContentValues
import android.os.Environment
import android.provider.MediaStore
import app.momentum.design.tr
import java.io.File
import java.io.IOException

// MARK: - Save copy

/** Write the file into the public Downloads (MediaStore), and return the user-facing message. */
internal suspend fun FilePreviewViewModel.saveToDownloads(f: File): String {
    val resolver = ctx.contentResolver
    val uri = try {
        val cv = ContentValues().apply {
            put(MediaStore.Downloads.DISPLAY_NAME, FileTypes.safeName(name))
            put(MediaStore.Downloads.MIME_TYPE, FileTypes.mime(type, name, mime))
            put(MediaStore.Downloads.RELATIVE_PATH, Environment.DIRECTORY_DOWNLOADS + "/Momentum")
            // A pending entry stays hidden from other apps until it is cleared at the end.
            put(MediaStore.Downloads.IS_PENDING, 1)
        }
        // A null insert result is turned into an exception so the catch maps it to the early error
        // return.
        resolver.insert(MediaStore.Downloads.EXTERNAL_CONTENT_URI, cv) ?: throw IOException("insert")
    } catch (e: Exception) {
        null
    } ?: return tr("Couldn't save the file.")

    return try {
        resolver.openOutputStream(uri)?.use { out -> f.inputStream().use { it.copyTo(out) } } ?: throw IOException("open")
        resolver.update(uri, ContentValues().apply { put(MediaStore.Downloads.IS_PENDING, 0) }, null, null)
        tr("Saved to Downloads › Momentum")
    } catch (e: Exception) {
        // Removes the half-written row; runCatching keeps a failed delete from replacing the error
        // message.
        runCatching { resolver.delete(uri, null, null) }
        tr("Couldn't save the file.")
    }
}
