/*
 * Holds the app-wide state of the feedback modal as Compose state, so any screen can open it and
 * the modal reacts. open(ctx, screen) first takes a downscaled screenshot of the hosting
 * Activity's root view, records the source screen, and shows the send tab. openMine shows the
 * user's past reports without a screenshot. close drops the screenshot reference. jpeg encodes a
 * screenshot for upload.
 */
package app.momentum.spaces

import android.app.Activity
import android.content.Context
import android.content.ContextWrapper
import android.graphics.Bitmap
import android.graphics.Canvas
import android.view.View

import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue

import java.io.ByteArrayOutputStream

/**
 * State of the in-app feedback modal: whether it is open, the active tab, an optional screenshot
 * to attach, and the screen it was opened from.
 */
object Feedback {
  /** True while the feedback modal is shown. */
  var open by mutableStateOf(false)
    private set

  /** "send" to enter a new report; "mine" to see the ones you've sent. */
  var tab by mutableStateOf("send")

  /** A screenshot of the current screen to attach, or null when none was taken. */
  var capture by mutableStateOf<Bitmap?>(null)
    internal set

  /** Where the report originated. */
  var where by mutableStateOf("")
    private set

  /** Open the modal, first capturing the current screen when [ctx] leads to an Activity. */
  fun open(ctx: Context, screen: String) {
    // Any failure while capturing leaves capture null, and the modal still opens.
    capture = runCatching {
      ctx.activityOrNull()?.window?.decorView?.rootView?.let { snapshot(it) }
    }.getOrNull()
    where = screen
    tab = "send"
    open = true
  }

  /** Open straight to your own reports. */
  fun openMine() { capture = null; where = ""; tab = "mine"; open = true }

  /**
   * Clearing capture releases the only reference this object holds to the bitmap. where and tab
   * are kept until the next open.
   */
  fun close() { open = false; capture = null }

  /** Rasterise [v] into a downscaled Bitmap, its longest side capped at 1600px. */
  private fun snapshot(v: View): Bitmap? {
    // A view that has not been laid out yet has no size, so no screenshot is taken.
    if (v.width <= 0 || v.height <= 0) return null
    // For a 1080×2400 view, scale is 1600/2400 ≈ 0.667, giving 720×1600. Smaller views keep scale
    // 1.
    val scale = minOf(1f, 1600f / maxOf(v.width, v.height))
    val bmp = Bitmap.createBitmap(
      (v.width * scale).toInt().coerceAtLeast(1),
      (v.height * scale).toInt().coerceAtLeast(1),
      Bitmap.Config.ARGB_8888,
    )
    val canvas = Canvas(bmp)
    // Scaling the canvas lets the view draw in its own coordinates while the result lands in the
    // smaller bitmap.
    canvas.scale(scale, scale)
    v.draw(canvas)
    return bmp
  }

  /**
   * Walks the chain of wrapped contexts until it reaches an Activity or a context that is not a
   * wrapper.
   */
  private tailrec fun Context.activityOrNull(): Activity? = when (this) {
    is Activity -> this
    is ContextWrapper -> baseContext.activityOrNull()
    else -> null
  }

  /** JPEG-encode a captured screenshot at quality 82, downscaling first so the longest side is at
   *  most 2048px. */
  fun jpeg(b: Bitmap): ByteArray {
    // For a 4000×3000 bitmap, scale is 0.512, giving 2048×1536. Screenshots from snapshot are at
    // most 1600px, so they keep scale 1 and are not copied.
    val scale = minOf(1f, 2048f / maxOf(b.width, b.height))
    val sized = if (scale < 1f) {
      Bitmap.createScaledBitmap(
        b,
        (b.width * scale).toInt().coerceAtLeast(1),
        (b.height * scale).toInt().coerceAtLeast(1),
        true,
      )
    } else b
    // The bitmap is encoded in memory, and closing a ByteArrayOutputStream releases no outside
    // resource.
    return ByteArrayOutputStream().use { out ->
      sized.compress(Bitmap.CompressFormat.JPEG, 82, out)
      out.toByteArray()
    }
  }
}
