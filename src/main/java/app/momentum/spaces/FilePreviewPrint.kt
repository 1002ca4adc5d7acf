package app.momentum.spaces

import android.app.Activity
import android.content.Context
import android.print.PrintManager
import app.momentum.design.tr
import java.io.File
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

// MARK: - Print (via a rendered PDF)

/** Render then system-print the file as a PDF. */
internal suspend fun FilePreviewViewModel.print(activity: android.app.Activity, n: String, f: File, t: PreviewType) {
    try {
        // Rendering reads the file, so it runs off the caller's thread.
        val pdf = withContext(Dispatchers.IO) { makePdf(f, t, n) }
        val pm = activity.getSystemService(Context.PRINT_SERVICE) as PrintManager
        // The title drops only the last extension: "a.b.pdf" becomes "a.b".
        pm.print(n, PdfPrintAdapter(pdf, n.substringBeforeLast('.')), null)
    } catch (e: Exception) {
        setNotice(tr("Couldn't print this file."))
    }
}
