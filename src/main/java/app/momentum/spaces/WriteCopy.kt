package app.momentum.spaces

import android.net.Uri
import app.momentum.design.tr
import java.io.File

/** Copy the file into the destination uri, truncating what was there. */
internal suspend fun FilePreviewViewModel.writeCopy(uri: Uri, f: File): String = runCatching {
    // "wt" truncates, so a shorter copy leaves no trailing bytes of the old content.
    ctx.contentResolver.openOutputStream(uri, "wt")?.use { out -> f.inputStream().use { it.copyTo(out) } }
        ?: throw IllegalStateException("open")
    tr("Copy saved")
}.getOrElse { tr("Couldn't save the file.") }
