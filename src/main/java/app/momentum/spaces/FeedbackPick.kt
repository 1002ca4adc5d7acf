/*
 * Decodes a picked image URI into a bitmap on the IO dispatcher, then stores it as the screenshot
 * and sets a problem message when nothing was decoded.
 */
package app.momentum.spaces

import android.content.Context
import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.net.Uri
import androidx.compose.runtime.MutableState
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

/** Decodes a user-chosen screenshot, off the main thread, for the optional screenshot control. */
internal suspend fun pickImage(
    context: Context,
    uri: Uri,
    shot: MutableState<Bitmap?>,
    problem: MutableState<String>,
) {
    val bitmap = withContext(Dispatchers.IO) {
        // A thrown open or decode error becomes null, the same as a missing stream or undecodable
        // data.
        runCatching {
            context.contentResolver.openInputStream(uri)?.use { stream ->
                BitmapFactory.decodeStream(stream)
            }
        }.getOrNull()
    }
    // A failed pick also clears any earlier screenshot.
    shot.value = bitmap
    if (shot.value == null) problem.value = "That image couldn't be opened. Choose another."
}
