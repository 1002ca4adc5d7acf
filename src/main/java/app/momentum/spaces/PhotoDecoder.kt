package app.momentum.spaces

import android.graphics.BitmapFactory

import androidx.compose.ui.graphics.ImageBitmap
import androidx.compose.ui.graphics.asImageBitmap

/**
 * Decodes a photo's bytes into an [ImageBitmap], or null when the bytes don't decode.
 */
internal class PhotoDecoder(private val bytes: ByteArray) {
    /**
     * BitmapFactory returns null for data it can't decode, and the ?. passes that through.
     */
    fun decode(): ImageBitmap? =
        BitmapFactory.decodeByteArray(bytes, 0, bytes.size)?.asImageBitmap()
}
