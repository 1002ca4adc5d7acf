/*
 * Reads only the image bounds first, then decodes with a power-of-two sample size; returns null if
 * decoding fails.
 */
package app.momentum.spaces

import android.graphics.BitmapFactory
import androidx.compose.ui.graphics.ImageBitmap
import androidx.compose.ui.graphics.asImageBitmap

/** Decode a (possibly large) thumbnail downsampled near display width. */
internal fun decodeThumbnail(bytes: ByteArray, maxWidth: Int): ImageBitmap? {
  val opts = BitmapFactory.Options().apply { inJustDecodeBounds = true }
  BitmapFactory.decodeByteArray(bytes, 0, bytes.size, opts)
  var sample = 1
  // Doubles while the next halving still leaves at least maxWidth: a width of 4000 with maxWidth
  // 900 gives sample 4, which is 1000 px.
  while (opts.outWidth / (sample * 2) >= maxWidth) sample *= 2
  val decode = BitmapFactory.Options().apply { inSampleSize = sample }
  return BitmapFactory.decodeByteArray(bytes, 0, bytes.size, decode)?.asImageBitmap()
}
