/*
 * Turns a source image plus a PhotoEdits record into a flattened picture. export reads the image
 * size, picks output dimensions, decodes at just enough resolution, builds the cropped and toned
 * base in renderBase, draws strokes and layers over it with drawOverlay, then compresses to JPEG
 * in the cache. Every overlay position and size is a fraction of the output width or height, so
 * the same edits redraw at any size. drawLayer and layerBox share textLayout and the same padding,
 * so a measured text box matches the drawn one. The typeface cache is the only shared mutable
 * state, and a lock guards it because export runs on Dispatchers.Default.
 */
package app.momentum.spaces.camera

import android.content.Context
import android.graphics.Bitmap
import android.graphics.Canvas
import android.graphics.ColorMatrix
import android.graphics.ColorMatrixColorFilter
import android.graphics.ImageDecoder
import android.graphics.LinearGradient
import android.graphics.Matrix
import android.graphics.Paint
import android.graphics.Path
import android.graphics.PorterDuff
import android.graphics.PorterDuffXfermode
import android.graphics.RadialGradient
import android.graphics.RectF
import android.graphics.Shader
import android.graphics.Typeface
import android.net.Uri
import android.text.Layout
import android.text.StaticLayout
import android.text.TextPaint

import app.momentum.account.CropMath
import app.momentum.account.ExportSize
import app.momentum.account.Layer
import app.momentum.account.PhotoEdits
import app.momentum.account.PixelOps

import java.io.ByteArrayOutputStream
import java.io.File
import java.io.FileOutputStream

import kotlin.math.ceil
import kotlin.math.hypot
import kotlin.math.roundToInt

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

/**
 * Edit renderer.
 *
 * Export decodes at a bounded size straight from ImageDecoder, then renders
 * the crop, look and overlay into the output bitmap.
 *
 * Layers track positions as fractions of the canvas, so they re-render at any
 * target size with no re-editing.
 */
object PhotoRender {

    /** A text face; typefaces are cached per id. */
    data class Font(val id: String, val label: String, val asset: String?, val weight: Int = 700)

    /** Five Latin faces plus two Indic ones. */
    val FONTS = listOf(
        Font("sans", "Strong", null),
        Font("modern", "Modern", "fonts/SpaceGrotesk.ttf", 700),
        Font("classic", "Classic", "fonts/NotoSerif-Bold.ttf"),
        Font("script", "Script", "fonts/DancingScript.ttf"),
        Font("typewriter", "Typewriter", "fonts/CutiveMono.ttf"),
        Font("telugu", "తెలుగు", "fonts/NotoSansTelugu.ttf", 700),
        Font("hindi", "हिन्दी", "fonts/NotoSansDevanagari.ttf", 700),
    )

    /**
     * The key is the requested id, not the resolved font. An unknown id is stored under its own
     * name even though it resolves to the first font.
     */
    private val typefaces = mutableMapOf<String, Typeface>()

    /**
     * A failed asset load falls back to bold system sans-serif, and that fallback is cached too,
     * so the failed asset is not retried for that id.
     */
    fun typeface(context: Context, id: String): Typeface = synchronized(typefaces) {
        typefaces[id] ?: run {
            val font = FONTS.firstOrNull { it.id == id } ?: FONTS[0]
            val tf = font.asset?.let {
                runCatching {
                    android.graphics.Typeface.Builder(context.assets, it)
                        // Pin the face's weight on the wght axis.
                        .setFontVariationSettings("'wght' ${font.weight}")
                        .build()
                }.getOrNull()
            } ?: Typeface.create(Typeface.SANS_SERIF, Typeface.BOLD)
            typefaces[id] = tf
            tf
        }
    }

    /** Max-longest-side bound keeps memory sane and lets ImageDecoder sample. */
    fun decode(context: Context, uri: Uri, longest: Int): Bitmap {
        val source = ImageDecoder.createSource(context.contentResolver, uri)
        return ImageDecoder.decodeBitmap(source) { decoder, info, _ ->
            val wide = maxOf(info.size.width, info.size.height)
            // Only shrinks. For a 6000x4000 image with longest 4000, f is 0.667 and the target is
            // 4000x2666; smaller images decode at full size.
            if (wide > longest) {
                val f = longest.toFloat() / wide
                decoder.setTargetSize((info.size.width * f).toInt().coerceAtLeast(1),
                    (info.size.height * f).toInt().coerceAtLeast(1))
            }
            // Keeps the pixels in ordinary memory so that the software Canvas in renderBase can
            // draw them and getPixels can read them.
            decoder.allocator = ImageDecoder.ALLOCATOR_SOFTWARE
        }
    }

    fun size(context: Context, uri: Uri): Pair<Int, Int> {
        // Stays 0 to 0 if creating the source or decoding throws; export reads a zero width as
        // unknown size.
        var out = 0 to 0
        runCatching {
            val source = ImageDecoder.createSource(context.contentResolver, uri)
            // Only the header is needed; decode the drawable at 1x1.
            ImageDecoder.decodeDrawable(source) { decoder, info, _ ->
                out = info.size.width to info.size.height
                // The callback records the header size before any pixels are produced, and the 1x1
                // target keeps the decode itself trivial.
                decoder.setTargetSize(1, 1)
            }
        }
        return out
    }

    /** Width/height ratio of the final (canvas) image. */
    fun canvasAspect(e: PhotoEdits, srcW: Int, srcH: Int): Float {
        // A canvas ratio that CropMath.ratio can read wins. Otherwise the aspect is the crop's
        // pixel width over its height.
        CropMath.ratio(e.canvas ?: "")?.let { return it }
        val (cw, ch) = CropMath.cropPixels(e.crop, srcW, srcH)
        return cw / ch
    }

    // ---- base image matrix (source pixels mapped into any target rect) ----

    fun orientMatrix(srcW: Int, srcH: Int, quarterTurns: Int, flipH: Boolean, flipV: Boolean): Matrix {
        val m = Matrix()
        // Normalises the turn count first, so -1 becomes 3. Each rotation turns about the origin,
        // and the translate shifts the result back into positive coordinates: after 90 degrees, x
        // spans -srcH to 0, hence the +srcH shift.
        when (((quarterTurns % 4) + 4) % 4) {
            1 -> { m.postRotate(90f); m.postTranslate(srcH.toFloat(), 0f) }
            2 -> { m.postRotate(180f); m.postTranslate(srcW.toFloat(), srcH.toFloat()) }
            3 -> { m.postRotate(270f); m.postTranslate(0f, srcW.toFloat()) }
        }
        // The flips mirror across the oriented size because a quarter turn swaps width and height.
        val (iw, ih) = CropMath.oriented(srcW, srcH, quarterTurns)
        if (flipH) { m.postScale(-1f, 1f); m.postTranslate(iw.toFloat(), 0f) }
        if (flipV) { m.postScale(1f, -1f); m.postTranslate(0f, ih.toFloat()) }
        return m
    }

    /** Source pixels to target rect: orient, centre on crop, straighten, zoom. */
    fun cropMatrix(e: PhotoEdits, srcW: Int, srcH: Int, winW: Float, centreX: Float, centreY: Float): Matrix {
        val c = e.crop
        val (iw, ih) = CropMath.oriented(srcW, srcH, c.quarterTurns)
        val m = orientMatrix(srcW, srcH, c.quarterTurns, c.flipH, c.flipV)
        // Puts the crop centre, stored as fractions of the oriented image, at the origin.
        // Straightening and zooming then pivot on that centre, which is why this translate must
        // come before the rotate.
        m.postTranslate(-c.cx * iw, -c.cy * ih)
        m.postRotate(c.angle)
        // Scales so the crop width fills the window. With iw 4000, c.w 0.5 and winW 1080, the
        // scale is 0.54.
        val scale = winW / (c.w * iw)
        m.postScale(scale, scale)
        m.postTranslate(centreX, centreY)
        return m
    }

    // ---- render ----

    /**
     * Compose the base: crop + look + background fill, at the canvas aspect
     * and the requested size.
     */
    fun renderBase(src: Bitmap, e: PhotoEdits, outW: Int, outH: Int): Bitmap {
        val (cw, ch) = CropMath.cropPixels(e.crop, src.width, src.height)
        // Fit the canvas rect into the target.
        val rect = if (e.canvas == null) {
            RectF(0f, 0f, outW.toFloat(), outH.toFloat())
        } else {
            val s = minOf(outW / cw, outH / ch)
            val fw = cw * s; val fh = ch * s
            RectF((outW - fw) / 2f, (outH - fh) / 2f, (outW + fw) / 2f, (outH + fh) / 2f)
        }
        // Clamped to at least 1 because createBitmap rejects zero sizes.
        val bmpW = maxOf(1, rect.width().roundToInt())
        val bmpH = maxOf(1, rect.height().roundToInt())
        val out = Bitmap.createBitmap(bmpW, bmpH, Bitmap.Config.ARGB_8888)
        val canvas = Canvas(out)
        // The look applies as a colour matrix while drawing; highlights,
        // shadows and sharpness run afterwards in a pixel pass.
        val paint = Paint(Paint.ANTI_ALIAS_FLAG or Paint.FILTER_BITMAP_FLAG)
        if (!e.look.isOriginal) paint.colorFilter = ColorMatrixColorFilter(ColorMatrix(e.look.matrix()))
        // Centres the crop in the bitmap using its width alone. Height is covered because the
        // bitmap shares the crop's aspect.
        canvas.drawBitmap(src, cropMatrix(e, src.width, src.height, bmpW.toFloat(),
            bmpW / 2f, bmpH / 2f), paint)
        val look = e.look.combined()
        // Tone and sharpen need neighbouring or curve-mapped pixels, which a colour matrix cannot
        // express. They run on one pixel array, tone before sharpen, and are written back once.
        if (look.needsPixelPass) {
            val px = IntArray(bmpW * bmpH)
            out.getPixels(px, 0, bmpW, 0, 0, bmpW, bmpH)
            if (look.highlights != 0 || look.shadows != 0) PixelOps.tone(px, look.toneCurve())
            if (look.sharpness > 0) PixelOps.sharpen(px, bmpW, bmpH, look.sharpness)
            out.setPixels(px, 0, bmpW, 0, 0, bmpW, bmpH)
        }
        if (look.vignette > 0) {
            val vin = Canvas(out)
            // Corner darkness: vignette 100 gives alpha 191, and 50 gives 95. The gradient stays
            // clear out to 55% of the half-diagonal, then ramps to that alpha at the corners.
            val dark = (look.vignette / 100f * 0.75f * 255).toInt().coerceIn(0, 255)
            val paint = Paint().apply {
                shader = RadialGradient(bmpW / 2f, bmpH / 2f,
                    hypot(bmpW.toDouble(), bmpH.toDouble()).toFloat() / 2f,
                    intArrayOf(0, 0, dark shl 24), floatArrayOf(0f, 0.55f, 1f), Shader.TileMode.CLAMP)
            }
            vin.drawRect(0f, 0f, bmpW.toFloat(), bmpH.toFloat(), paint)
        }
        // With no canvas, the rect is the whole output, so the bitmap normally matches and returns
        // as is. Otherwise it is framed over the background colour.
        if (e.canvas == null && bmpW == outW && bmpH == outH) return out
        val framed = Bitmap.createBitmap(outW, outH, Bitmap.Config.ARGB_8888)
        val fc = Canvas(framed)
        fc.drawColor(e.background.toInt())
        fc.drawBitmap(out, null, rect, Paint(Paint.FILTER_BITMAP_FLAG))
        // The unframed bitmap has been copied into the frame and is not returned, so it is freed
        // here.
        out.recycle()
        return framed
    }

    /** Paint strokes then layers onto a canvas spanning [w]x[h] pixels. */
    fun drawOverlay(context: Context, canvas: Canvas, e: PhotoEdits, w: Float, h: Float,
                    skip: String? = null) {
        if (e.strokes.isNotEmpty()) {
            // The offscreen layer confines the eraser's CLEAR mode to the strokes; without it, the
            // eraser would punch holes through the photo beneath.
            val saved = canvas.saveLayer(0f, 0f, w, h, null)
            for (s in e.strokes) {
                val p = Paint(Paint.ANTI_ALIAS_FLAG).apply {
                    style = Paint.Style.STROKE; strokeJoin = Paint.Join.ROUND
                    // Stroke width is a fraction of canvas width, like every other overlay size.
                    strokeWidth = s.width * w
                }
                when (s.tool) {
                    "eraser" -> { p.xfermode = PorterDuffXfermode(PorterDuff.Mode.CLEAR); p.strokeCap = Paint.Cap.ROUND }
                    "marker" -> { p.color = s.color.toInt(); p.alpha = 128; p.strokeCap = Paint.Cap.SQUARE }
                    else -> { p.color = s.color.toInt(); p.strokeCap = Paint.Cap.ROUND }
                }
                // A single tap stores one point: Android draws nothing for a
                // zero-length path, so a stroke must be a real dot.
                if (s.points.size == 2)
                    // Points are stored flat as x,y fractions, so two floats make one dot.
                    canvas.drawPoint(s.points[0] * w, s.points[1] * h, p)
                else if (s.points.size >= 4) {
                    val path = Path(); path.moveTo(s.points[0] * w, s.points[1] * h)
                    // Smooths the line by curving through midpoints, with each stored point as the
                    // control. For three points, that is moveTo p0, quadTo p1 ending at the
                    // midpoint of p1 and p2, then lineTo p2.
                    var i = 2
                    while (i + 3 < s.points.size) {
                        val mx = (s.points[i] + s.points[i + 2]) / 2 * w
                        val my = (s.points[i + 1] + s.points[i + 3]) / 2 * h
                        path.quadTo(s.points[i] * w, s.points[i + 1] * h, mx, my); i += 2
                    }
                    path.lineTo(s.points[s.points.size - 2] * w, s.points[s.points.size - 1] * h)
                    canvas.drawPath(path, p)
                }
            }
            canvas.restoreToCount(saved)
        }
        // A layer whose id equals skip is left out; a null skip draws all layers.
        for (l in e.layers) if (l.id != skip) drawLayer(context, canvas, l, w, h)
    }

    private fun textPaint(context: Context, l: Layer, w: Float) = TextPaint(Paint.ANTI_ALIAS_FLAG).apply {
        typeface = PhotoRender.typeface(context, l.font)
        // Text size is a fraction of canvas width, so text scales with the export size.
        textSize = l.size * w; color = l.color.toInt()
    }

    private fun textLayout(context: Context, l: Layer, w: Float): StaticLayout {
        val p = textPaint(context, l, w)
        // Layout width is the widest line plus 10% of the text size, rounded up. At size 0.05 on a
        // 1080 canvas, that is 54 px text with 5.4 px slack.
        val width = ceil(l.text.split('\n').maxOf { p.measureText(it) } +
                l.size * w * 0.1f).toInt().coerceAtLeast(1)
        val align = when (l.align) {
            "left" -> Layout.Alignment.ALIGN_NORMAL
            "right" -> Layout.Alignment.ALIGN_OPPOSITE
            else -> Layout.Alignment.ALIGN_CENTER
        }
        // An empty text becomes a space, so the layout still has a line height and the box a real
        // size.
        val text = l.text.ifEmpty { " " }
        return StaticLayout.Builder.obtain(text, 0, text.length, p, width)
            .setAlignment(align).setIncludePad(false).build()
    }

    /**
     * Non-text layers are measured as a square of twice the radius that drawLayer passes to
     * drawShape.
     */
    fun layerBox(context: Context, l: Layer, w: Float): Pair<Float, Float> = when (l.kind) {
        "text" -> {
            val lay = textLayout(context, l, w)
            val pad = l.size * w * 0.35f
            (lay.width + pad * 2) to (lay.height + pad * 2)
        }
        else -> (l.size * w * 2) to (l.size * w * 2)
    }

    /** Draw one layer centred on its position. */
    fun drawLayer(context: Context, canvas: Canvas, l: Layer, w: Float, h: Float) {
        // Translate, rotate, then scale, so that each layer draws centred at the origin in its own
        // frame. save and restore keep these transforms from reaching the next layer.
        canvas.save()
        canvas.translate(l.x * w, l.y * h)
        canvas.rotate(l.rotation)
        canvas.scale(l.scale, l.scale)
        when (l.kind) {
            "shape" -> drawShape(canvas, l.shape, l.size * w, l.color.toInt())
            "emoji" -> {
                val p = Paint(Paint.ANTI_ALIAS_FLAG).apply {
                    textSize = l.size * w * 1.6f; textAlign = Paint.Align.CENTER
                }
                val m = p.fontMetrics
                // The baseline sits at -(ascent+descent)/2. The ascent is negative, so this
                // centres the glyphs vertically on the layer position.
                canvas.drawText(l.text, 0f, -(m.ascent + m.descent) / 2, p)
            }
            "text" -> {
                val lay = textLayout(context, l, w)
                val pad = l.size * w * 0.35f
                val bw = lay.width + pad * 2; val bh = lay.height + pad * 2
                if (l.box != "none") {
                    val r = RectF(-bw / 2, -bh / 2, bw / 2, bh / 2)
                    val bg = Paint(Paint.ANTI_ALIAS_FLAG).apply {
                        color = l.boxColor.toInt()
                        // The soft box's alpha is set after the colour, so it replaces the
                        // colour's own alpha.
                        if (l.box == "soft") alpha = 110
                    }
                    canvas.drawRoundRect(r, pad, pad, bg)
                } else {
                    // The shadow goes on this layer's own paint, which textPaint creates fresh on
                    // each call, so it does not carry over to other layers.
                    lay.paint.setShadowLayer(l.size * w * 0.08f, 0f, l.size * w * 0.03f, 0x66000000.toInt())
                }
                // StaticLayout draws from its top-left corner, so this shifts it to centre on the
                // origin.
                canvas.translate(-lay.width / 2f, -lay.height / 2f)
                lay.draw(canvas)
            }
        }
        canvas.restore()
    }

    fun drawShape(canvas: Canvas, shape: String, r: Float, color: Int) {
        val p = Paint(Paint.ANTI_ALIAS_FLAG).apply { this.color = color; style = Paint.Style.FILL }
        when (shape) {
            "circle" -> canvas.drawCircle(0f, 0f, r * 0.9f, p)
            "ring" -> { p.style = Paint.Style.STROKE; p.strokeWidth = r * 0.18f; canvas.drawCircle(0f, 0f, r * 0.8f, p) }
            "star", "burst" -> {
                val points = if (shape == "star") 5 else 12
                val inner = if (shape == "star") 0.42f else 0.72f
                val path = Path()
                for (i in 0 until points * 2) {
                    // Angles start at -π/2, so the first vertex points straight up. Even steps use
                    // the outer radius and odd steps the inner one, giving 10 vertices for a star
                    // and 24 for a burst.
                    val a = i * Math.PI / points - Math.PI / 2
                    val rad = if (i % 2 == 0) r * 0.95f else r * 0.95f * inner
                    val x = (rad * kotlin.math.cos(a)).toFloat(); val y = (rad * kotlin.math.sin(a)).toFloat()
                    if (i == 0) path.moveTo(x, y) else path.lineTo(x, y)
                }
                path.close(); canvas.drawPath(path, p)
            }
            "arrow" -> {
                val path = Path()
                path.moveTo(-r * 0.9f, -r * 0.22f); path.lineTo(r * 0.15f, -r * 0.22f)
                path.lineTo(r * 0.15f, -r * 0.6f); path.lineTo(r * 0.95f, 0f)
                path.lineTo(r * 0.15f, r * 0.6f); path.lineTo(r * 0.15f, r * 0.22f)
                path.lineTo(-r * 0.9f, r * 0.22f); path.close()
                canvas.drawPath(path, p)
            }
            "heart" -> {
                val path = Path()
                path.moveTo(0f, r * 0.85f)
                path.cubicTo(-r * 1.25f, 0f, -r * 0.7f, -r * 1.05f, 0f, -r * 0.4f)
                path.cubicTo(r * 0.7f, -r * 1.05f, r * 1.25f, 0f, 0f, r * 0.85f)
                path.close(); canvas.drawPath(path, p)
            }
        }
    }

    // ---- export ----

    /** Flatten to JPEG file for one ExportSize kind; returns the cache file. */
    suspend fun export(context: Context, source: Uri, e: PhotoEdits, kind: String): File =
        withContext(Dispatchers.Default) {
            // When the header read fails, a full decode at 4000 supplies the size instead.
            val (srcW, srcH) = size(context, source).let {
                if (it.first > 0) it else decode(context, source, 4000).let { b -> b.width to b.height }
            }
            val (cw, ch) = CropMath.cropPixels(e.crop, srcW, srcH)
            val aspect = canvasAspect(e, srcW, srcH)
            // Story, or any kind with a canvas set, takes the story width at
            // the canvas aspect; otherwise the kind sizes the crop's pixels.
            val (outW, outH) = if (kind == "story" || e.canvas != null)
                // Height follows from the story width and the aspect: aspect 0.8 gives 1080x1350.
                ExportSize.forKind("story", 1080f, 1920f).let { it.first to (it.first / aspect).roundToInt() }
            else ExportSize.forKind(kind, cw, ch)
            val longest = maxOf(srcW, srcH)
            // Picks the decode bound so the crop at sampled scale still covers the output. For a
            // 6000x4000 source, a 3000x2000 crop and a 1080x720 output, both terms give 2160, so
            // the crop decodes 1080 px wide. The result is clamped to 512 to 4000.
            val bound = ceil(maxOf(outW / (cw / longest), outH / (ch / longest))).toInt()
                .coerceIn(512, 4000)
            val sampled = decode(context, source, bound)
            val base = renderBase(sampled, e, outW, outH)
            // The sampled source is no longer needed once the base exists.
            if (sampled != base) sampled.recycle()
            val canvas = Canvas(base)
            drawOverlay(context, canvas, e, outW.toFloat(), outH.toFloat())
            // The 1.9 MB limit drives jpeg's quality stepping.
            val bytes = jpeg(base, limit = 1_900_000)
            base.recycle()
            val dir = File(context.cacheDir, "edited").apply { mkdirs() }
            // Drop exports older than a day.
            dir.listFiles()?.filter { System.currentTimeMillis() - it.lastModified() > 86_400_000 }
                ?.forEach { it.delete() }
            File(dir, "$kind-${System.currentTimeMillis()}.jpg").apply { writeBytes(bytes) }
        }

    /** JPEG bytes, stepping quality down from 92 until under [limit] or at 60. */
    fun jpeg(b: Bitmap, limit: Int): ByteArray {
        // Qualities tried are 92, 86, 80, 74, 68 and 62. The last bytes are returned even if they
        // are still over the limit.
        var q = 92; var bytes = ByteArray(0)
        do {
            val bos = ByteArrayOutputStream()
            b.compress(Bitmap.CompressFormat.JPEG, q, bos)
            bytes = bos.toByteArray(); q -= 6
        } while (bytes.size > limit && q >= 60)
        return bytes
    }

    /** Background for a text-only post: a flat 9:16 gradient PNG. */
    fun textStoryBackground(context: Context, top: Int, bottom: Int): Uri {
        // A fixed 1080x1920 canvas with a diagonal gradient from the top-left to the bottom-right
        // corner. PNG is lossless, so the quality argument to compress does not matter for it.
        val bmp = Bitmap.createBitmap(1080, 1920, Bitmap.Config.ARGB_8888)
        val c = Canvas(bmp)
        c.drawRect(0f, 0f, 1080f, 1920f, Paint().apply {
            shader = LinearGradient(0f, 0f, 1080f, 1920f, top, bottom, Shader.TileMode.CLAMP)
        })
        val dir = File(context.cacheDir, "edited").apply { mkdirs() }
        val file = File(dir, "text-story-${System.currentTimeMillis()}.png")
        FileOutputStream(file).use { bmp.compress(Bitmap.CompressFormat.PNG, 100, it) }
        return Uri.fromFile(file)
    }
}
