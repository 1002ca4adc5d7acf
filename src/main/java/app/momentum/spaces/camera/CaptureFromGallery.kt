package app.momentum.spaces.camera

import android.content.Context
import android.net.Uri
import android.widget.Toast
import app.momentum.design.tr
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

/** Run a from-gallery decode off the main thread, then surface the result or the
 *  "no QR" toast. */
internal suspend fun captureFromGallery(options: CameraOptions, ctx: Context, onCaptured: (CameraResult) -> Unit, uri: Uri) {
    // The decode runs on the IO dispatcher. A null result ends here with no toast and no callback.
    val result = withContext(Dispatchers.IO) { fromGallery(ctx, uri, options.preset) } ?: return
    // Only the QR preset needs decoded text. Other presets pass the result on even when it has
    // none.
    if (options.preset == CameraPreset.QR && result.text == null) {
        Toast.makeText(ctx, tr("No QR code found in that picture."), Toast.LENGTH_LONG).show()
    } else onCaptured(result)
}
