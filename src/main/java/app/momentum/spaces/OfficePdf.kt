/*
 * Turns a document model or a spreadsheet into a PDF file written to disk. Both entry points
 * create a PdfDocument and drive the shared Pages helper, which opens pages, stamps the title and
 * page number in the footer, and holds the vertical cursor. Then they finish the last page and
 * write the bytes. Document export lays each block out with StaticLayout and draws it one line at
 * a time, so paragraphs can break across pages. Sheet export measures column widths, splits the
 * columns into page-wide groups and prints the rows in fixed-size chunks. startNewPage must run
 * before anything uses the canvas, and done must run before writeTo.
 */
package app.momentum.spaces

import android.graphics.Canvas
import android.graphics.Color
import android.graphics.Paint
import android.graphics.Typeface
import android.graphics.pdf.PdfDocument
import android.text.Layout
import android.text.SpannableStringBuilder
import android.text.Spanned
import android.text.StaticLayout
import android.text.TextPaint
import android.text.TextUtils
import android.text.style.StyleSpan
import android.text.style.UnderlineSpan
import java.io.File

/**
 * Renders a [DocModel] or [Sheet] to PDF, with real wrapped text.
 */
object OfficePdf {

    fun document(
        model: DocModel,
        title: String,
        out: File,
    ) {
        val pdf = PdfDocument()
        // Page sizes are in PostScript points: 595×842 with a 56pt margin on every side.
        val pages = Pages(pdf, 595, 842, 56f, title) // A4 portrait
        pages.startNewPage()

        var lastKind = ""
        var olIndex = 0
        for (b in model.blocks) {
            // Consecutive "ol" blocks count up 1, 2, 3. Any other kind in between resets the
            // count, so an "ol" after a paragraph starts again at 1.
            olIndex = if (b.kind == "ol") { if (lastKind == "ol") olIndex + 1 else 1 } else 0
            lastKind = b.kind

            val size = when (b.kind) {
                "h1" -> 20f
                "h2" -> 16f
                "h3" -> 13.5f
                else -> 11f
            }
            // Any kind beginning with "h" is bold, not only h1 to h3.
            val bold = b.kind.startsWith("h")
            val indent = when (b.kind) { "ul", "ol" -> 22f; else -> 0f }

            val paint = TextPaint(Paint.ANTI_ALIAS_FLAG).apply {
                textSize = size
                color = INK
                typeface = Typeface.create(Typeface.SANS_SERIF, if (bold) Typeface.BOLD else Typeface.NORMAL)
            }
            val text = SpannableStringBuilder()
            for (r in b.runs) {
                val start = text.length
                text.append(r.text)
                when {
                    r.bold && r.italic -> text.setSpan(StyleSpan(Typeface.BOLD_ITALIC), start, text.length, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE)
                    r.bold -> text.setSpan(StyleSpan(Typeface.BOLD), start, text.length, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE)
                    r.italic -> text.setSpan(StyleSpan(Typeface.ITALIC), start, text.length, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE)
                }
                if (r.underline) text.setSpan(UnderlineSpan(), start, text.length, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE)
            }
            // A block with no text still gets one space, so it produces a one-line layout and
            // takes up vertical space.
            if (text.isEmpty()) text.append(" ")

            val align = when (b.align) {
                "center" -> Layout.Alignment.ALIGN_CENTER
                "right" -> Layout.Alignment.ALIGN_OPPOSITE
                else -> Layout.Alignment.ALIGN_NORMAL
            }
            // Wrap width: for example 595 − 2·56 − 22 = 461 for list items, and 483 for everything
            // else.
            val avail = (pages.w - pages.margin * 2 - indent).toInt()
            val layoutB = StaticLayout.Builder.obtain(text, 0, text.length, paint, avail)
                .setAlignment(align)
                .setLineSpacing(0f, 1.15f)
            if (b.align == "justify") {
                layoutB.setJustificationMode(Layout.JUSTIFICATION_MODE_INTER_WORD)
            }
            val layout = layoutB.build()

            val before = if (bold) size * 0.9f else 0f
            // Space before a heading is skipped at the very top of a page. Elsewhere it is, for
            // example, 20·0.9 = 18pt for h1.
            if (pages.y > pages.margin) pages.y += before
            // A heading moves to a new page unless it and at least 40pt of what follows fit above
            // the bottom limit.
            if (bold && pages.y + layout.height + 40f > pages.bottom) pages.startNewPage() // avoid orphaned headings

            var line = 0
            // Each pass shifts the canvas so this line's top lands at pages.y, clips to that
            // line's band, and draws the whole layout, so only this line appears. Page breaks can
            // therefore fall between any two lines.
            while (line < layout.lineCount) {
                val lt = layout.getLineTop(line)
                val lb = layout.getLineBottom(line)
                if (pages.y + (lb - lt) > pages.bottom) pages.startNewPage()
                pages.canvas.save()
                pages.canvas.translate(pages.margin + indent, pages.y - lt)
                pages.canvas.clipRect(0f, lt.toFloat(), pages.w - pages.margin * 2, lb.toFloat())
                layout.draw(pages.canvas)
                pages.canvas.restore()
                // The bullet or number is drawn once, on the first line's baseline, inside the
                // 22pt indent.
                if (line == 0 && indent > 0f) {
                    val marker = if (b.kind == "ul") "\u2022" else "${olIndex}."
                    pages.canvas.drawText(marker, pages.margin + 4f, pages.y + layout.getLineBaseline(0) - lt, paint)
                }
                pages.y += (lb - lt)
                line++
            }
            // List items get only 3pt after them so they stay tight. Other blocks get 0.6·size,
            // for example 6.6pt after body text.
            pages.y += if (b.kind == "ul" || b.kind == "ol") 3f else size * 0.6f
        }
        pages.done()
        // The PdfDocument is closed even if writing fails, and use closes the file stream.
        try {
            out.outputStream().use { pdf.writeTo(it) }
        } finally {
            pdf.close()
        }
    }

    /** Lays a sheet out as a printable table for PDF export. */
    fun sheet(
        sheet: Sheet,
        title: String,
        out: File,
    ) {
        val pdf = PdfDocument()
        // Landscape A4 with a narrower 36pt margin, to fit more columns.
        val pages = Pages(pdf, 842, 595, 36f, title) // A4 landscape
        // An empty sheet still prints a single empty cell A1.
        val rows = if (sheet.cells.isEmpty()) 1 else sheet.usedRows
        val cols = if (sheet.cells.isEmpty()) 1 else sheet.usedCols
        val pad = 4f
        val cellText = TextPaint(Paint.ANTI_ALIAS_FLAG).apply { textSize = 9f; color = INK }
        val headText = TextPaint(Paint.ANTI_ALIAS_FLAG).apply { textSize = 8f; color = MUTED; textAlign = Paint.Align.CENTER }
        val grid = Paint().apply { color = LINE; strokeWidth = 0.5f; style = Paint.Style.STROKE }
        val shade = Paint().apply { color = HEAD; style = Paint.Style.FILL }

        // Column width is the widest displayed text in the column plus 10, clamped to 44–200pt.
        val colW = (0 until cols).map { c ->
            (((0 until rows).maxOfOrNull { r -> cellText.measureText(sheet.display(r, c)) } ?: 0f) + 10f)
                .coerceIn(44f, 200f)
        }
        // Split columns across page widths, repeating the row-number gutter.
        val usable = pages.w - pages.margin * 2 - 30f
        // Greedy packing: each group keeps adding columns while their total width fits in usable.
        // For example, with widths of 200 and usable = 842 − 72 − 30 = 740, three columns make
        // 600, a fourth would make 800, so the group is 0..2 and the next group starts at 3.
        val groups = mutableListOf<IntRange>().apply {
            var start = 0
            while (start < cols) {
                var end = start
                var acc = colW[start]
                while (end + 1 < cols && acc + colW[end + 1] <= usable) { end++; acc += colW[end] }
                add(start..end); start = end + 1
            }
        }
        val rh = 16f
        val rowsPerPage = 30

        // All row chunks of one column group are printed before the next group starts.
        for (group in groups) {
            var row = 0
            while (row < rows) {
                pages.startNewPage()
                var y = pages.margin
                // Up to 30 rows per page. 36 + 16 header + 30·16 = 532 stays under the bottom
                // limit of 595 − 36 − 18 = 541.
                val chunk = (row until minOf(rows, row + rowsPerPage))
                // Header (column letters + the corner).
                pages.canvas.drawRect(pages.margin, y, pages.margin + 30f + group.sumOf { colW[it].toDouble() }.toFloat(), y + rh, shade)
                var x = pages.margin + 30f
                for (c in group) {
                    pages.canvas.drawText(CellRef.colName(c), x + colW[c] / 2f, y + rh - 5f, headText)
                    x += colW[c]
                }
                y += rh
                for (r in chunk) {
                    pages.canvas.drawRect(pages.margin, y, pages.margin + 30f, y + rh, shade)
                    pages.canvas.drawText("${r + 1}", pages.margin + 15f, y + rh - 4.5f, headText)
                    x = pages.margin + 30f
                    for (c in group) {
                        val v = sheet.value(r, c)
                        val text = sheet.display(r, c)
                        pages.canvas.drawRect(x, y, x + colW[c], y + rh, grid)
                        if (text.isNotEmpty()) {
                            // A fresh paint per cell keeps the error colour and the right
                            // alignment from leaking into cellText.
                            val paint = TextPaint(cellText).apply { if (v is CellValue.Err) color = Color.rgb(180, 35, 54) }
                            // Text longer than the cell width minus padding on both sides is cut
                            // and ends with an ellipsis.
                            val shown = TextUtils.ellipsize(text, paint, colW[c] - pad * 2, TextUtils.TruncateAt.END).toString()
                            if (v is CellValue.Num) {
                                paint.textAlign = Paint.Align.RIGHT
                                pages.canvas.drawText(shown, x + colW[c] - pad, y + rh - 4.5f, paint)
                            } else pages.canvas.drawText(shown, x + pad, y + rh - 4.5f, paint)
                        }
                        x += colW[c]
                    }
                    y += rh
                }
                row += chunk.count()
            }
        }
        pages.done()
        try {
            out.outputStream().use { pdf.writeTo(it) }
        } finally {
            pdf.close()
        }
    }

    private class Pages(
        val doc: PdfDocument,
        val w: Int,
        val h: Int,
        val margin: Float,
        val footer: String,
    ) {
        /**
         * The canvas is unset until the first startNewPage, and reading it earlier throws.
         */
        lateinit var canvas: Canvas
        private var page: PdfDocument.Page? = null
        var n = 0
        var y = 0f
        /**
         * Content stops 18pt above the bottom margin, leaving room for the footer drawn at h − 20.
         */
        val bottom get() = h - margin - 18f

        fun startNewPage() {
            page?.let { doc.finishPage(it) }
            // n is incremented first, so pages are numbered from 1 and the footer shows the same
            // number.
            page = doc.startPage(PdfDocument.PageInfo.Builder(w, h, ++n).create())
            canvas = page!!.canvas
            y = margin
            val foot = Paint(Paint.ANTI_ALIAS_FLAG).apply { textSize = 8f; color = MUTED }
            canvas.drawText(footer, margin, h - 20f, foot)
            canvas.drawText("$n", w - margin, h - 20f, foot.apply { textAlign = Paint.Align.RIGHT })
        }

        /**
         * Clearing page makes a second call do nothing, so no page is finished twice.
         */
        fun done() {
            page?.let { doc.finishPage(it) }
            page = null
        }
    }

    private const val INK = 0xFF14161F.toInt()
    private val MUTED = Color.rgb(96, 104, 122)
    private val LINE = Color.rgb(200, 204, 214)
    private val HEAD = Color.rgb(238, 240, 245)
}
