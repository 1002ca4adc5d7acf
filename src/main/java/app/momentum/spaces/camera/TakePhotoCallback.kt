package app.momentum.spaces.camera

import android.content.Context
import android.net.Uri
import androidx.camera.core.ImageCapture
import androidx.camera.core.ImageCaptureException
import androidx.compose.runtime.MutableState
import app.momentum.account.CameraPlan
import app.momentum.design.tr
import java.io.File

internal class TakePhotoCallback(
    private val dng: File?,
    private val jpeg: File,
    private val ctx: Context,
    private val onCaptured: (CameraResult) -> Unit,
    private val plan: CameraPlan,
    private val busy: MutableState<Boolean>,
    private val rawFormat: Boolean,
    private val note: MutableState<String>,
) : ImageCapture.OnImageSavedCallback {
    /**
     * Set once a result is delivered, so onCaptured runs at most once; later onImageSaved calls
     * return early.
     */
    var done = false

    override fun onImageSaved(outputFileResults: ImageCapture.OutputFileResults) {
        if (done) return
        // On a DNG+JPEG capture, deliver only once the JPEG has actually
        // been written and is non-empty.
        val ready = dng == null || (jpeg.exists() && jpeg.length() != 0L)
        // An early return leaves done false, so a later save callback can still deliver the
        // result.
        if (!ready) return
        done = true
        busy.value = false
        // Keep the DNG, or the JPEG itself when the raw format was asked for.
        val rawSource = dng ?: jpeg.takeIf { rawFormat }
        val rawUri = rawSource?.let { keepRaw(ctx, it) }
        // Dimensions always come from the JPEG, even when a DNG is kept.
        val (w, h) = PhotoRender.size(ctx, Uri.fromFile(jpeg))
        // mime and hdr follow plan.stillFormat, while rawUri follows dng and rawFormat.
        onCaptured(
            CameraResult(
                uri = Uri.fromFile(jpeg),
                mime = if (plan.stillFormat == "raw") "image/x-adobe-dng" else "image/jpeg",
                hdr = plan.stillFormat == "ultra_hdr",
                width = w,
                height = h,
                rawUri = rawUri,
            ),
        )
    }

    override fun onError(exception: ImageCaptureException) {
        // A failed save clears the busy state and tells the user.
        busy.value = false
        note.value = tr("The photo couldn't be taken. Try again.")
    }
}
