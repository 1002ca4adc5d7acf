package app.momentum.spaces

import android.util.LruCache

import androidx.compose.ui.graphics.ImageBitmap

/**
 * Decoded photo bitmaps, keyed by cache key, bounded by the bytes of pixels they hold
 * (4 per pixel) rather than by their count.
 */
internal class PhotosCache : LruCache<String, ImageBitmap>(PHOTO_RAM_BUDGET) {
    /**
     * A 1080×1080 photo counts 4,665,600 bytes, so seven fit in the 32 MiB budget.
     */
    override fun sizeOf(key: String, value: ImageBitmap): Int =
        value.width * value.height * 4
}

/** RAM ceiling for decoded photos: at most this many bytes of pixels stay in memory. */
private const val PHOTO_RAM_BUDGET = 32 * 1024 * 1024
