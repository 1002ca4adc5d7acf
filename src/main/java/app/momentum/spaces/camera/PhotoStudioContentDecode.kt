package app.momentum.spaces.camera

import android.content.Context
import android.graphics.Bitmap
import android.net.Uri

/**
 * Decodes the picked source image into a bitmap.
 */
internal suspend fun decodeSource(context: Context, source: Uri): Bitmap = PhotoRender.decode(context, source, 1600)
