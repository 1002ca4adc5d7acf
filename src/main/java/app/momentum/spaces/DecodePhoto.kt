/*
 * Suspending decode of a photo uri through PhotoEdit.decode with a longest limit, returned as a
 * Compose ImageBitmap.
 */
package app.momentum.spaces

import android.content.Context
import android.net.Uri

import androidx.compose.ui.graphics.ImageBitmap
import androidx.compose.ui.graphics.asImageBitmap

suspend fun decodePhoto(ctx: Context, uri: Uri, longest: Int): ImageBitmap =
    PhotoEdit.decode(ctx, uri, longest).asImageBitmap()
