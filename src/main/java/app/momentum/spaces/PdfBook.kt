package app.momentum.spaces

import android.graphics.Bitmap
import android.graphics.Color
import android.graphics.pdf.PdfRenderer
import android.os.ParcelFileDescriptor
import androidx.compose.ui.graphics.ImageBitmap
import androidx.compose.ui.graphics.asImageBitmap
import java.io.Closeable
import java.io.File
import kotlin.math.roundToInt
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

/**
 * A PDF on disk, open for drawing its pages as images. Opening throws for a file that isn't a
 * readable PDF (SecurityException when it is password-protected). PdfRenderer shows one page at a
 * time, so renders take turns, and a render after [close] throws IllegalStateException.
 */
class PdfBook(file: File) : Closeable {
    private val fd = ParcelFileDescriptor.open(file, ParcelFileDescriptor.MODE_READ_ONLY)
    private val renderer = try { PdfRenderer(fd) } catch (e: Exception) { fd.close(); throw e }
    private var closed = false

    val pageCount: Int = renderer.pageCount

    /** Width over height of the first page; A4 portrait when the book has no pages. */
    val aspect: Float = if (pageCount == 0) 1f / 1.4142f
        else renderer.openPage(0).use { it.width.toFloat() / it.height.coerceAtLeast(1) }

    /** Page [index] drawn on white at [widthPx] x [heightPx]. */
    suspend fun render(index: Int, widthPx: Int, heightPx: Int): ImageBitmap = withContext(Dispatchers.IO) {
        synchronized(this@PdfBook) {
            check(!closed)
            renderer.openPage(index).use { page ->
                val bmp = Bitmap.createBitmap(widthPx.coerceAtLeast(1), heightPx.coerceAtLeast(1), Bitmap.Config.ARGB_8888)
                // Pages are transparent where nothing is printed, so paper white goes under them.
                bmp.eraseColor(Color.WHITE)
                page.render(bmp, null, null, PdfRenderer.Page.RENDER_MODE_FOR_DISPLAY)
                bmp.asImageBitmap()
            }
        }
    }

    /** Like [render], but null when the page can't be drawn (out of range, or the book closed). */
    suspend fun page(index: Int, widthPx: Int, heightPx: Int): ImageBitmap? =
        if (index !in 0 until pageCount) null
        else try { render(index, widthPx, heightPx) } catch (e: IllegalStateException) { null }

    /** A 200 px wide thumbnail of page [index], at the book's aspect. */
    suspend fun thumbnail(index: Int): ImageBitmap? = page(index, 200, (200f / aspect).roundToInt())

    override fun close() {
        synchronized(this) {
            if (closed) return
            closed = true
            renderer.close()
            fd.close()
        }
    }
}
