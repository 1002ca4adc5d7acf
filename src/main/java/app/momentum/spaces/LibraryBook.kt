/*
 * Builds a PDF book with PdfDocument and saves it to a file. The title page comes first: the
 * title, author and subject are stacked from y=150, and the rights notice rests on the bottom
 * margin. Each chapter's paragraphs are then laid out once as a single StaticLayout and sliced
 * into runs of whole lines, one run per page. The local page helper starts every page and numbers
 * it. The document is written out and closed at the end.
 */
package app.momentum.spaces

import android.graphics.Canvas
import android.graphics.Color
import android.graphics.Paint
import android.graphics.Typeface
import android.graphics.pdf.PdfDocument
import android.text.Layout
import android.text.StaticLayout
import android.text.TextPaint
import java.io.File

/**
 * Renders a [LibraryReading] as a small serif PDF book: a title page with the
 * rights notice, then each chapter starting on a new page.
 */
object LibraryBook {
    /**
     * Sizes are in PDF points, which is the unit PdfDocument.PageInfo takes.
     */
    private const val PAGE_WIDTH = 420
    private const val PAGE_HEIGHT = 595
    private const val PAGE_MARGIN = 44

    /**
     * Writes the book to [out], creating its parent folders when needed.
     */
    fun write(r: LibraryReading, out: File) {
        val doc = PdfDocument()
        // Page counter shared with page(): it numbers each page as it starts, and only pages after
        // the first get the number printed.
        var n = 0
        // Starts page n, paints it white, runs draw, stamps the number 22pt above the bottom edge
        // and finishes the page; PdfDocument needs each page finished before the next starts.
        fun page(draw: Canvas.() -> Unit) {
            n += 1
            doc.startPage(PdfDocument.PageInfo.Builder(PAGE_WIDTH, PAGE_HEIGHT, n).create())
                .also { it.canvas.drawColor(Color.WHITE); it.canvas.draw() }
                .also { pg ->
                    if (n > 1) pg.canvas.drawText(
                        n.toString(), PAGE_WIDTH / 2f, PAGE_HEIGHT - 22f,
                        paint(9f, Color.GRAY).apply { textAlign = Paint.Align.CENTER },
                    )
                }
                .also(doc::finishPage)
        }

        // First page: title, author and subject.
        val preface = listOf(
            textLayout(r.title, 26f, bold = true, spacing = 1.15f) to 18f,
            textLayout(r.author, 13f, color = Color.DKGRAY) to 8f,
            textLayout(r.subject, 12f, color = Color.GRAY) to 0f,
        )
        page {
            var y = 150f
            // Each layout is drawn at (margin, y), then y moves down by its height plus its gap; a
            // 60pt-tall title puts the author at 150+60+18=228.
            for ((layout, gap) in preface) {
                save(); translate(PAGE_MARGIN.toFloat(), y); layout.draw(this); restore()
                y += layout.height + gap
            }
            // The rights notice, resting on the bottom margin.
            val rights = textLayout(r.rights, 9f, color = Color.GRAY)
            save()
            translate(
                PAGE_MARGIN.toFloat(),
                (PAGE_HEIGHT - PAGE_MARGIN - rights.height).toFloat(),
            )
            rights.draw(this)
            restore()
        }

        val contentWidth = PAGE_WIDTH - 2 * PAGE_MARGIN

        // A chapter's heading shares its first page with the body; the body then runs over as many
        // pages as its lines need.
        for ((heading, paragraphs) in r.chapters) {
            val head = textLayout(heading, 17f, bold = true, spacing = 1.2f)
            val body = textLayout(
                paragraphs.joinToString("\n\n"), 11.5f, color = Color.rgb(24, 24, 32),
            )
            var line = 0
            var first = true
            while (line < body.lineCount) {
                // Only the chapter's first page reserves room for the heading plus 18pt; later
                // pages start the body at the top margin.
                val headTop = if (first) {
                    PAGE_MARGIN.toFloat() + head.height + 18
                } else PAGE_MARGIN.toFloat()
                // The body ends 72pt above the page bottom, leaving room for
                // the page number.
                val height = PAGE_HEIGHT - 72f - headTop
                // How many whole lines fit from here.
                var end = line
                // Lines are counted from this top. On a continuation page the height is
                // 595-72-44=479, so lines are taken while their bottom minus top is at most 479.
                val top = body.getLineTop(line)
                while (end < body.lineCount &&
                    body.getLineBottom(end) - top <= height) end++
                if (end == line) end++ // a line taller than the page shows itself
                page {
                    if (first) {
                        save(); translate(PAGE_MARGIN.toFloat(), PAGE_MARGIN.toFloat())
                        head.draw(this); restore()
                    }
                    save()
                    // Shifting by headTop minus top puts line `line` at headTop, and the clip
                    // hides the lines above and below this page's slice.
                    translate(PAGE_MARGIN.toFloat(), headTop - top)
                    clipRect(0f, top.toFloat(), contentWidth.toFloat(),
                        body.getLineBottom(end - 1).toFloat())
                    body.draw(this); restore()
                }
                line = end
                first = false
            }
        }

        // The finally block closes the document even when creating or writing the file throws.
        out.parentFile?.mkdirs()
        try {
            out.outputStream().use { doc.writeTo(it) }
        } finally {
            doc.close()
        }
    }

    private fun paint(size: Float, color: Int, bold: Boolean = false) = TextPaint(Paint.ANTI_ALIAS_FLAG).apply {
        textSize = size
        this.color = color
        typeface = Typeface.create(Typeface.SERIF, if (bold) Typeface.BOLD else Typeface.NORMAL)
    }

    /**
     * Every layout wraps at the content width, 420-88=332pt.
     */
    private fun textLayout(
        text: CharSequence, size: Float, color: Int = Color.rgb(24, 24, 32),
        bold: Boolean = false, spacing: Float = 1.35f,
    ): StaticLayout =
        StaticLayout.Builder.obtain(text, 0, text.length, paint(size, color, bold), PAGE_WIDTH - 2 * PAGE_MARGIN)
            .setLineSpacing(0f, spacing)
            .setAlignment(Layout.Alignment.ALIGN_NORMAL)
            .build()
}
