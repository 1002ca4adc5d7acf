package app.momentum.spaces

import android.graphics.Bitmap
import android.graphics.Canvas
import android.graphics.Matrix
import android.graphics.Rect
import android.graphics.pdf.PdfDocument
import android.graphics.pdf.PdfRenderer
import android.os.ParcelFileDescriptor
import android.print.PrintAttributes
import android.print.PrintDocumentAdapter
import android.print.PrintJob
import android.print.PrintManager
import java.io.ByteArrayOutputStream
import java.io.FileInputStream
import java.io.IOException
import java.io.OutputStream
import org.robolectric.annotation.Implementation
import org.robolectric.annotation.Implements
import org.robolectric.annotation.RealObject
import org.robolectric.shadow.api.Shadow

/**
 * PDFs under the test host. A phone writes and draws PDFs in native code (Skia's PDF back end, pdfium) that isn't
 * here, so [ShadowTestPdfDocument] keeps the pages the app draws (their sizes) and writes them as a plain PDF of
 * empty pages, and [ShadowTestPdfRenderer] opens such a file: it counts the pages, reads their sizes and draws each
 * blank. [ShadowTestPrintManager] keeps what is handed to the print system (add them to the test class's
 * `@Config(shadows = …)`).
 */
object TestPdf {
    private val page = Regex("/Type /Page /MediaBox \\[0 0 (\\d+) (\\d+)]")

    /** The size of each page of a PDF, in points; IOException when [bytes] aren't a whole PDF. */
    fun pages(bytes: ByteArray): List<Pair<Int, Int>> {
        val text = String(bytes, Charsets.ISO_8859_1)
        if (!text.startsWith("%PDF-") || !text.trimEnd().endsWith("%%EOF")) throw IOException("not a PDF")
        return page.findAll(text).map { it.groupValues[1].toInt() to it.groupValues[2].toInt() }.toList()
    }

    /** A PDF of empty pages of these sizes: catalogue, page tree, pages, cross-reference table. */
    fun write(sizes: List<Pair<Int, Int>>): ByteArray {
        val objects = listOf(
            "<< /Type /Catalog /Pages 2 0 R >>",
            "<< /Type /Pages /Kids [${sizes.indices.joinToString(" ") { "${it + 3} 0 R" }}] /Count ${sizes.size} >>",
        ) + sizes.map { (w, h) -> "<< /Type /Page /MediaBox [0 0 $w $h] /Parent 2 0 R >>" }
        val out = ByteArrayOutputStream()
        fun put(s: String) = out.write(s.toByteArray(Charsets.ISO_8859_1))
        put("%PDF-1.4\n")
        val offsets = objects.mapIndexed { i, body -> out.size().also { put("${i + 1} 0 obj\n$body\nendobj\n") } }
        val xref = out.size()
        put("xref\n0 ${objects.size + 1}\n0000000000 65535 f \n")
        offsets.forEach { put("%010d 00000 n \n".format(it)) }
        put("trailer\n<< /Size ${objects.size + 1} /Root 1 0 R >>\nstartxref\n$xref\n%%EOF\n")
        return out.toByteArray()
    }
}

@Implements(PdfDocument::class)
class ShadowTestPdfDocument {
    private val pages = mutableListOf<PdfDocument.PageInfo>()
    private var current: PdfDocument.Page? = null

    /** A page drawn on a bitmap of its size. */
    @Implementation
    fun startPage(info: PdfDocument.PageInfo): PdfDocument.Page {
        check(current == null)
        val canvas = Canvas(Bitmap.createBitmap(info.pageWidth, info.pageHeight, Bitmap.Config.ARGB_8888))
        return PdfDocument.Page::class.java.getDeclaredConstructor(Canvas::class.java, PdfDocument.PageInfo::class.java)
            .apply { isAccessible = true }.newInstance(canvas, info).also { current = it }
    }

    @Implementation
    fun finishPage(page: PdfDocument.Page) {
        check(page === current)
        pages += page.info
        current = null
    }

    @Implementation
    fun writeTo(out: OutputStream) {
        check(current == null)
        out.write(TestPdf.write(pages.map { it.pageWidth to it.pageHeight }))
    }

    @Implementation
    fun getPages(): List<PdfDocument.PageInfo> = pages.toList()

    @Implementation
    fun close() {}
}

@Implements(PdfRenderer::class)
class ShadowTestPdfRenderer {
    var sizes: List<Pair<Int, Int>> = emptyList()

    @RealObject
    private lateinit var real: PdfRenderer

    /** Reads the file through the descriptor, which stays open: its owner closes it. */
    @Implementation
    fun __constructor__(input: ParcelFileDescriptor) {
        sizes = TestPdf.pages(FileInputStream(input.fileDescriptor).readBytes())
    }

    @Implementation
    fun getPageCount(): Int = sizes.size

    @Implementation
    fun openPage(index: Int): PdfRenderer.Page {
        if (index !in sizes.indices) throw IllegalArgumentException("Invalid page index")
        return PdfRenderer.Page::class.java.getDeclaredConstructor(PdfRenderer::class.java, Int::class.javaPrimitiveType)
            .apply { isAccessible = true }.newInstance(real, index)
    }

    @Implementation
    fun close() {}
}

@Implements(PdfRenderer.Page::class)
class ShadowTestPdfRendererPage {
    private var index = 0
    private var size = 0 to 0

    @Implementation
    fun __constructor__(renderer: PdfRenderer, index: Int) {
        this.index = index
        size = Shadow.extract<ShadowTestPdfRenderer>(renderer).sizes[index]
    }

    @Implementation
    fun getIndex(): Int = index

    @Implementation
    fun getWidth(): Int = size.first

    @Implementation
    fun getHeight(): Int = size.second

    /** Pages are drawn blank: the bitmap stays as the caller prepared it. */
    @Implementation
    fun render(destination: Bitmap, destClip: Rect?, transform: Matrix?, renderMode: Int) {}

    @Implementation
    fun close() {}
}

@Implements(PrintManager::class)
class ShadowTestPrintManager {
    companion object {
        /** Each job handed to the print system: its name and the adapter that writes it. */
        val jobs = mutableListOf<Pair<String, PrintDocumentAdapter>>()
    }

    @Implementation
    fun print(printJobName: String, documentAdapter: PrintDocumentAdapter, attributes: PrintAttributes?): PrintJob? {
        jobs += printJobName to documentAdapter
        return null
    }
}
