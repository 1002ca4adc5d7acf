package app.momentum.spaces

import android.content.ContentResolver
import android.net.Uri
import android.provider.OpenableColumns
import app.momentum.account.ModeUpload

/** Reads a picked file into an upload, refusing empty files, files of unknown size and files over 2 MB. */
fun readUpload(resolver: ContentResolver, uri: Uri): ModeUpload {
    val name =
        resolver.query(uri, arrayOf(OpenableColumns.DISPLAY_NAME), null, null, null)?.use {
            // A cursor with no rows yields null, so the name falls back to "file".
            if (it.moveToFirst()) it.getString(0) else null
        } ?: "file"
    // A missing descriptor gives -1, and an unknown length is reported as -1 too, so both fail the
    // range check below.
    val size = resolver.openAssetFileDescriptor(uri, "r")?.use { it.length } ?: -1L
    // 2_097_152 is 2 × 1024 × 1024 bytes; zero-length files are refused as well.
    require(size in 1..2_097_152L) { "Choose a file up to 2 MB." }
    return ModeUpload(
        // Unsafe characters become underscores and the name is capped at 120 characters.
        name = name.replace(Regex("[^-\\w., ()]"), "_").take(120),
        mime = resolver.getType(uri) ?: "application/octet-stream",
        bytes = resolver.openInputStream(uri)!!.use { it.readBytes() },
    )
}
