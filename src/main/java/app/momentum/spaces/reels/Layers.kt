/*
 * Paints an edit's timed text and emoji stickers onto a transparent full-frame bitmap for a media3
 * video effect. For each frame, getBitmap turns the presentation time into milliseconds and keeps
 * the items whose window contains it. It then returns one shared blank bitmap, or a bitmap cached
 * under the ids of the active items. Cached bitmaps are drawn once by the companion draw, which
 * paints all texts first and then emoji, so emoji always sit above text.
 */
package app.momentum.spaces.reels

import android.content.Context
import android.graphics.Bitmap
import android.graphics.Canvas
import android.graphics.Color
import android.graphics.Paint
import android.graphics.RectF
import android.graphics.Typeface
import android.text.Layout
import android.text.StaticLayout
import android.text.TextPaint
import androidx.media3.effect.BitmapOverlay
import app.momentum.account.ReelEdit
import app.momentum.account.ReelSticker
import app.momentum.account.ReelText
import kotlin.math.max

/** Render an account `ReelEdit`'s text stickers + emoji onto one transparent frame. A text sticker
 *  is a styled StaticLayout centred at its normalised position, optionally in a rounded background
 *  pill; an emoji sticker is drawn as centred text. Fonts map to system typefaces; sizes are relative
 *  to the frame height. */
class Layers(
    private val context: Context,
    private val edit: ReelEdit,
    private val w: Int,
    private val h: Int
) : BitmapOverlay() {

    /**
     * Each distinct set of active items gets its own full-frame ARGB bitmap, kept for the life of
     * this overlay.
     */
    private val cache = HashMap<String, Bitmap>() // cached by active set (ignores displayed text)
    /**
     * Created on first use and returned for every frame with no active items.
     */
    private val empty: Bitmap by lazy { Bitmap.createBitmap(w, h, Bitmap.Config.ARGB_8888) }

    override fun getBitmap(presentationTimeUs: Long): Bitmap {
        // Integer division truncates, so 1_234_567 µs becomes 1234 ms; windows include startMs and
        // exclude endMs.
        val ms = presentationTimeUs / 1_000
        val texts = edit.texts.filter { ms >= it.startMs && ms < it.endMs }
        val stickers = edit.stickers.filter { ms >= it.startMs && ms < it.endMs }
        if (texts.isEmpty() && stickers.isEmpty()) return empty
        // Ids are joined texts first, then stickers, in edit order, so the same set always yields
        // the same key.
        val key = (texts.map { it.id } + stickers.map { it.id }).joinToString(",")
        return cache.getOrPut(key) {
            Bitmap.createBitmap(w, h, Bitmap.Config.ARGB_8888).also { draw(Canvas(it), texts, stickers, w, h) }
        }
    }

    companion object {
        /**
         * Any unrecognised font name falls back to bold sans-serif.
         */
        fun typeface(font: String): Typeface = when (font) {
            "serif" -> Typeface.create(Typeface.SERIF, Typeface.NORMAL)
            "mono" -> Typeface.MONOSPACE
            "display" -> Typeface.create("sans-serif-black", Typeface.NORMAL)
            "sans" -> Typeface.create(Typeface.SANS_SERIF, Typeface.NORMAL)
            else -> Typeface.create(Typeface.SANS_SERIF, Typeface.BOLD)
        }

        /**
         * A null or unparseable colour string yields the fallback, because runCatching swallows
         * the parse exception.
         */
        fun color(hex: String?, fallback: Int): Int =
            runCatching { if (hex == null) fallback else Color.parseColor(hex) }.getOrDefault(fallback)

        fun draw(canvas: Canvas, texts: List<ReelText>, stickers: List<ReelSticker>, w: Int, h: Int) {
            for (t in texts) {
                val tp = TextPaint(Paint.ANTI_ALIAS_FLAG).apply {
                    // Size is a fraction of frame height, so 0.05 on a 1920-high frame gives 96
                    // px.
                    textSize = t.size * h
                    this.color = color(t.color, Color.WHITE)
                    typeface = typeface(t.font)
                }
                // Text wraps at 86% of frame width, which is 928 px for a 1080-wide frame.
                val maxW = (w * 0.86f).toInt()
                val align = when (t.align) {
                    "left" -> Layout.Alignment.ALIGN_NORMAL
                    "right" -> Layout.Alignment.ALIGN_OPPOSITE
                    else -> Layout.Alignment.ALIGN_CENTER
                }
                val layout = StaticLayout.Builder.obtain(t.text, 0, t.text.length, tp, maxW)
                    .setAlignment(align)
                    .setIncludePad(false)
                    .build()
                var maxLineW = 0f
                // The widest wrapped line sets the pill width, so short text gets a tight pill.
                for (i in 0 until layout.lineCount) maxLineW = max(maxLineW, layout.getLineWidth(i))
                // Padding is 35% of text size (33.6 px at 96 px), and only 60% of that is used
                // vertically.
                val pad = t.size * h * 0.35f
                val cx = t.x * w
                val cy = t.y * h
                // The wrap box is always centred on cx, and alignment only moves lines inside it.
                val left = cx - maxW / 2f
                val top = cy - layout.height / 2f
                t.background?.let { bgHex ->
                    // Fit the pill to the text block on the active alignment edge, not the wider wrap box.
                    val blockLeft = when (t.align) {
                        "left" -> left
                        "right" -> left + maxW - maxLineW
                        else -> cx - maxLineW / 2f
                    }
                    val rect = RectF(
                        blockLeft - pad, top - pad * 0.6f,
                        blockLeft + maxLineW + pad, top + layout.height + pad * 0.6f
                    )
                    val bg = Paint(Paint.ANTI_ALIAS_FLAG).apply {
                        this.color = color(bgHex, 0x99000000.toInt())
                    }
                    canvas.drawRoundRect(rect, pad, pad, bg)
                }
                // The save/restore pair keeps this translation from shifting later items.
                canvas.save()
                canvas.translate(left, top)
                layout.draw(canvas)
                canvas.restore()
            }
            for (s in stickers) {
                val ep = TextPaint(Paint.ANTI_ALIAS_FLAG).apply {
                    textSize = s.size * h
                    textAlign = Paint.Align.CENTER
                }
                // Centre the glyphs vertically on the sticker position using ascent/descent.
                val fm = ep.fontMetrics
                val x = s.x * w
                val cy = s.y * h
                // Ascent is negative and descent positive, so subtracting their mean puts the
                // baseline where the glyphs centre on cy.
                canvas.drawText(s.emoji, x, cy - (fm.ascent + fm.descent) / 2f, ep)
            }
        }
    }
}
