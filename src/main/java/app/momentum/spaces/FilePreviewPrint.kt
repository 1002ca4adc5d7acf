/*
 * Prints a previewed file by first turning it into a PDF with printable on the IO dispatcher, then
 * handing that PDF to the system PrintManager through an adapter that passes its bytes on
 * unchanged. Any failure other than coroutine cancellation sets a localized notice on the view
 * model instead of propagating. The adapter reports an unknown page count and, on success, writes
 * the whole file whatever page ranges were asked for.
 */
package app.momentum.spaces

import android.app.Activity
import android.content.Context
import android.os.Bundle
import android.os.CancellationSignal
import android.os.ParcelFileDescriptor
import android.print.PageRange
import android.print.PrintAttributes
import android.print.PrintDocumentAdapter
import android.print.PrintDocumentInfo
import android.print.PrintManager
import app.momentum.design.tr
import java.io.File
import java.io.FileOutputStream
import java.io.IOException
import kotlinx.coroutines.CancellationException
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

// MARK: - Print (via a rendered PDF)

/** Render then system-print the file as a PDF. */
internal suspend fun FilePreviewViewModel.print(activity: android.app.Activity, n: String, f: File, t: PreviewType) {
    try {
        val pdf = withContext(Dispatchers.IO) { printable(f, t, n) }
        val pm = activity.getSystemService(Context.PRINT_SERVICE) as PrintManager
        // The job is named n, while the document title drops the last extension: "report.docx"
        // becomes "report", and onLayout turns it into "report.pdf"; a name with no dot is kept
        // whole.
        pm.print(n, PdfPrintAdapter(pdf, n.substringBeforeLast('.')), null)
    } catch (e: CancellationException) {
        // CancellationException is itself an Exception, so it is rethrown here to keep the catch
        // below from reporting a cancelled scope as a print failure.
        throw e
    } catch (e: Exception) {
        notice = tr("Couldn't print this file.")
    }
}

/** Hands a finished PDF file to the print system as it is. */
internal class PdfPrintAdapter(private val pdf: File, private val title: String) : PrintDocumentAdapter() {
    override fun onLayout(
        oldAttributes: PrintAttributes?,
        newAttributes: PrintAttributes,
        cancellationSignal: CancellationSignal?,
        callback: LayoutResultCallback,
        extras: Bundle?,
    ) {
        if (cancellationSignal?.isCanceled == true) { callback.onLayoutCancelled(); return }
        val info = PrintDocumentInfo.Builder("$title.pdf")
            .setContentType(PrintDocumentInfo.CONTENT_TYPE_DOCUMENT)
            .setPageCount(PrintDocumentInfo.PAGE_COUNT_UNKNOWN)
            .build()
        // The layout counts as changed whenever the attributes differ, including the first pass,
        // where oldAttributes is null.
        callback.onLayoutFinished(info, oldAttributes != newAttributes)
    }

    override fun onWrite(
        pages: Array<out PageRange>?,
        destination: ParcelFileDescriptor,
        cancellationSignal: CancellationSignal?,
        callback: WriteResultCallback,
    ) {
        try {
            // The `pages` argument is ignored; use closes both streams even if the copy fails.
            pdf.inputStream().use { input -> FileOutputStream(destination.fileDescriptor).use { input.copyTo(it) } }
            callback.onWriteFinished(arrayOf(PageRange.ALL_PAGES))
        } catch (e: IOException) {
            // Only IOException is reported through the callback; other exceptions escape onWrite.
            callback.onWriteFailed(e.message)
        }
    }
}
