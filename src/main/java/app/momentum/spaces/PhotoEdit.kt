package app.momentum.spaces

import android.content.Context
import android.graphics.Bitmap
import android.graphics.Canvas
import android.graphics.Color
import android.graphics.ColorMatrix
import android.graphics.ColorMatrixColorFilter
import android.graphics.ImageDecoder
import android.graphics.Paint
import android.graphics.Rect
import android.graphics.RadialGradient
import android.graphics.Shader
import android.net.Uri
import androidx.compose.ui.graphics.ColorFilter
import androidx.compose.ui.graphics.ColorMatrix as ComposeColorMatrix
import app.momentum.account.Collage
import app.momentum.account.PhotoLook
import java.io.File
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import kotlin.math.hypot

/**
 * On-device photo editing. Decoding is bounded in size, and a look is baked with [ColorMatrix] plus
 * a vignette into one output bitmap. Collages are rendered as 1080x1920 JPEGs.
 */
object PhotoEdit {

    /** Decode a picked image bounded to [longest] on its long edge, in a software bitmap. */
    fun decode(context: Context, uri: Uri, longest: Int): Bitmap {
        val source = ImageDecoder.createSource(context.contentResolver, uri)
        return ImageDecoder.decodeBitmap(source) { decoder, info, _ ->
            val w = info.size.width
            val h = info.size.height
            val max = maxOf(w, h)
            if (max > longest) {
                // Scale so the long edge lands on longest. For example, 4000x3000 with longest
                // 1600 gives 0.4, so 1600x1200. Each side stays at least 1 for extreme aspect
                // ratios.
                val scale = longest.toFloat() / max
                // Targeted downsample at decode time keeps memory bounded.
                decoder.setTargetSize((w * scale).toInt().coerceAtLeast(1), (h * scale).toInt().coerceAtLeast(1))
            }
            // Hardware bitmaps cannot be drawn into a software Canvas, and render and collage both
            // draw the result into one.
            decoder.allocator = ImageDecoder.ALLOCATOR_SOFTWARE
        }
    }

    /** Bake a [PhotoLook] into a copy of [src]. An original look returns [src] untouched. */
    fun render(src: Bitmap, look: PhotoLook): Bitmap {
        // Returns the same instance rather than a copy, so a caller must not recycle src while
        // still using the result.
        if (look.isOriginal) return src
        val out = Bitmap.createBitmap(src.width, src.height, Bitmap.Config.ARGB_8888)
        val canvas = Canvas(out)
        val paint = Paint(Paint.FILTER_BITMAP_FLAG)
        paint.colorFilter = ColorMatrixColorFilter(ColorMatrix(look.matrix()))
        canvas.drawBitmap(src, 0f, 0f, paint)

        // Vignette: a radial black gradient, baked in.
        val vignette = look.combined().vignette
        if (vignette > 0) {
            // Half the diagonal, so the gradient reaches the corners; the inner 55% of that radius
            // stays clear.
            val radius = hypot(src.width.toFloat(), src.height.toFloat()) / 2f
            // Caps darkness at 75%. Vignette 100 gives 191, and 50 gives 95.
            val alpha = (vignette / 100f * 0.75f * 255f).toInt().coerceIn(0, 255)
            val p = Paint().apply {
                shader = RadialGradient(
                    src.width / 2f, src.height / 2f, radius,
                    intArrayOf(Color.TRANSPARENT, Color.TRANSPARENT, alpha shl 24),
                    floatArrayOf(0f, 0.55f, 1f), Shader.TileMode.CLAMP,
                )
            }
            canvas.drawRect(0f, 0f, src.width.toFloat(), src.height.toFloat(), p)
        }
        return out
    }

    /**
     * Compose the photos into one 1080x1920 JPEG in the cache, laid out by [Collage.layout],
     * and return its file Uri.
     */
    suspend fun collage(context: Context, uris: List<Uri>): Uri = withContext(Dispatchers.IO) {
        val width = 1080
        val height = 1920
        val out = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888)
        val canvas = Canvas(out)
        canvas.drawColor(Color.rgb(16, 16, 20))
        val paint = Paint(Paint.FILTER_BITMAP_FLAG)

        // zip stops at the shorter list, so photos beyond the layout's cells are dropped.
        Collage.layout(uris.size).zip(uris).forEach { (r, uri) ->
            val dst = Rect(
                (r.x * width).toInt() + 8, (r.y * height).toInt() + 8,
                ((r.x + r.w) * width).toInt() - 8, ((r.y + r.h) * height).toInt() - 8,
            )
            val src = decode(context, uri, 1600)
            // Center-crop into the cell — a collage never letterboxes.
            val targetAspect = dst.width().toFloat() / dst.height()
            val srcAspect = src.width.toFloat() / src.height
            // Trim the wider dimension symmetrically. A 1600x1200 source into a cell of aspect 0.5
            // keeps 600 columns, x 500 to 1100.
            val crop = if (srcAspect > targetAspect) {
                val w = (src.height * targetAspect).toInt()
                Rect((src.width - w) / 2, 0, (src.width + w) / 2, src.height)
            } else {
                val h = (src.width / targetAspect).toInt()
                Rect(0, (src.height - h) / 2, src.width, (src.height + h) / 2)
            }
            canvas.drawBitmap(src, crop, dst, paint)
        }

        val dir = File(context.cacheDir, "collages").apply { mkdirs() }
        // Sweep collages older than a day.
        dir.listFiles()?.filter { System.currentTimeMillis() - it.lastModified() > 86_400_000L }
            ?.forEach { it.delete() }
        // The millisecond timestamp keeps each collage a distinct file, so a Uri already handed
        // out is not overwritten.
        val file = File(dir, "collage-${System.currentTimeMillis()}.jpg")
        file.outputStream().use { out.compress(Bitmap.CompressFormat.JPEG, 90, it) }
        Uri.fromFile(file)
    }

    /** The Compose-side equivalent of the filter; null for an original look. */
    fun colorFilter(look: PhotoLook): ColorFilter? =
        if (look.isOriginal) null else ColorFilter.colorMatrix(ComposeColorMatrix(look.matrix()))
}
