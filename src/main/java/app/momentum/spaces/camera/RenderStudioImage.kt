package app.momentum.spaces.camera

import android.graphics.Bitmap
import androidx.compose.ui.graphics.ImageBitmap
import androidx.compose.ui.graphics.asImageBitmap
import app.momentum.account.PhotoEdits

/**
 * Renders the bitmap with the edits applied at the given pixel size (at least 1×1).
 */
internal suspend fun renderStudioImage(bitmap: Bitmap, edits: PhotoEdits, w: Int, h: Int): ImageBitmap {
  // Sizes of zero or below become 1, e.g. 0×300 renders at 1×300.
  val px = PhotoRender.renderBase(bitmap, edits, w.coerceAtLeast(1), h.coerceAtLeast(1))
  return px.asImageBitmap()
}
