/*
 * Renders book covers to JPEG in two ways: make paints a typographic card on a 600x900 bitmap, and
 * find renders up to three leading PDF pages as thumbnails, lets BookShelf.coverPage choose one,
 * then renders that page 600 px wide. Both paths end in save, which recycles the bitmap, so no
 * bitmap may be used after it is saved. text returns the y below its lines, which make uses to
 * place the author under the title.
 */
package app.momentum.spaces

import android.graphics.Bitmap
import android.graphics.Canvas
import android.graphics.Color
import android.graphics.Paint
import android.graphics.Typeface
import android.graphics.pdf.PdfRenderer
import android.os.ParcelFileDescriptor
import android.text.Layout
import android.text.StaticLayout
import android.text.TextPaint
import android.text.TextUtils
import app.momentum.account.BookShelf
import java.io.File
import kotlin.math.min

/**
 * Book covers written as JPEG files: either a page taken from the PDF,
 * or a typographic cover, a flat colour card with the title set in type.
 */
object BookCovers {
    /**
     * coverPage is null when no page was chosen; in that case find writes nothing to out.
     */
    data class Found(val pages: Int, val coverPage: Int?)

    fun make(title: String, author: String, category: String, out: File) {
        val w = 600
        val h = 900
        val bmp = Bitmap.createBitmap(w, h, Bitmap.Config.ARGB_8888)
        val c = Canvas(bmp)
        c.drawColor(BookShelf.colour(category))
        // A quiet mark down the spine, and a rule under the title.
        val line = Paint().apply { color = Color.argb(150, 255, 255, 255) }
        val dark = Paint().apply { color = Color.argb(70, 0, 0, 0) }
        c.drawRect(0f, 0f, 34f, h.toFloat(), dark)
        c.drawRect(70f, 140f, w - 60f, 144f, line)

        /**
         * For example, a 40-character title is over 36 but not over 70, so it is set at 54.
         */
        val size = when {
            title.length > 70 -> 44f
            title.length > 36 -> 54f
            else -> 66f
        }
        val after = text(c, w, title.ifBlank { "Untitled" }, size, true, 255, 180f, 7)
        /**
         * The author starts 34 px below where the title ended, so a shorter title pulls it up.
         */
        if (author.isNotBlank()) text(c, w, author, 30f, false, 220, after + 34f, 3)
        text(c, w, category.uppercase(), 22f, true, 190, 790f, 1)
        save(bmp, out)
    }

    private fun text(c: Canvas, w: Int, s: String, size: Float, bold: Boolean, alpha: Int, y: Float, lines: Int): Float {
        val p = TextPaint(Paint.ANTI_ALIAS_FLAG).apply {
            textSize = size
            color = Color.argb(alpha, 255, 255, 255)
            typeface = Typeface.create(Typeface.SERIF, if (bold) Typeface.BOLD else Typeface.NORMAL)
        }
        // The width w - 130 leaves the 70 px left inset plus 60 px on the right, the same margins
        // as the rule. Text past `lines` lines ends in an ellipsis.
        val layout = StaticLayout.Builder.obtain(s, 0, s.length, p, w - 130).setAlignment(Layout.Alignment.ALIGN_NORMAL)
            .setMaxLines(lines).setEllipsize(TextUtils.TruncateAt.END).setLineSpacing(0f, 1.08f).build()
        // Restoring stops the translation from shifting later draws on the same canvas.
        c.save(); c.translate(70f, y); layout.draw(c); c.restore()
        return y + layout.height
    }

    /** Find a cover page among the first few pages and save it to [out]. */
    fun find(fd: ParcelFileDescriptor, out: File): Found {
        return PdfRenderer(fd).use { r ->
            require(r.pageCount >= 1)
            // Render small thumbnails of the first pages for BookShelf to choose from.
            val scan = (0 until min(3, r.pageCount)).map { i ->
                r.openPage(i).use { p ->
                    val wpx = 120
                    // The height keeps the page's aspect ratio within the clamp: a 612x792 page
                    // gives 120*792/612 ≈ 155 px.
                    val hpx = (wpx * p.height.toFloat() / p.width).toInt().coerceIn(60, 300)
                    val bmp = Bitmap.createBitmap(wpx, hpx, Bitmap.Config.ARGB_8888)
                    bmp.eraseColor(Color.WHITE)
                    p.render(bmp, null, null, PdfRenderer.Page.RENDER_MODE_FOR_DISPLAY)
                    // The pixels are copied out with row stride wpx and the bitmap is recycled at
                    // once, so only the arrays outlive the page.
                    IntArray(wpx * hpx).also { bmp.getPixels(it, 0, wpx, 0, 0, wpx, hpx); bmp.recycle() }
                }
            }
            // Thumbnail i is page i, so the returned index opens the page directly.
            val cover = BookShelf.coverPage(scan)
            if (cover != null) {
                r.openPage(cover).use { p ->
                    val wpx = 600
                    val hpx = (wpx * p.height.toFloat() / p.width).toInt().coerceIn(200, 1200)
                    val bmp = Bitmap.createBitmap(wpx, hpx, Bitmap.Config.ARGB_8888)
                    bmp.eraseColor(Color.WHITE)
                    p.render(bmp, null, null, PdfRenderer.Page.RENDER_MODE_FOR_DISPLAY)
                    save(bmp, out)
                }
            }
            Found(r.pageCount, cover)
        }
    }

    /** Step the JPEG quality down until the file is at most 400 KB. */
    private fun save(b: Bitmap, out: File) {
        // Each pass rewrites the whole file. Qualities 85, 75, …, 35 are tried, and then q reaches
        // 25 and the loop stops, so the file can still exceed 400 KB.
        var q = 85
        do {
            out.outputStream().use { b.compress(Bitmap.CompressFormat.JPEG, q, it) }
            q -= 10
        } while (out.length() > 400 * 1024 && q > 30)
        b.recycle()
    }
}
