/*
 * Limits cached thumbnails to 24 MiB, counting four bytes per pixel.
 */
package app.momentum.spaces

import android.util.LruCache
import androidx.compose.ui.graphics.ImageBitmap

internal class ThumbCache : LruCache<String, ImageBitmap>(24 * 1024 * 1024) {
  override fun sizeOf(key: String, value: ImageBitmap): Int = value.width * value.height * 4
}
