package app.momentum.spaces.camera

import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.graphics.Paint
import android.graphics.Rect
import android.graphics.pdf.PdfDocument
import android.net.Uri
import androidx.activity.compose.rememberLauncherForActivityResult
import androidx.compose.runtime.Composable
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.ui.platform.LocalContext
import app.momentum.account.Crop
import app.momentum.account.PhotoEdits
import app.momentum.account.PhotoLook
import java.io.File
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

/** The system-camera hook. */
@Composable
fun rememberMomentumCamera(onResult: (CameraResult) -> Unit): MomentumCameraLauncher {
    // A null result from the contract is dropped, so onResult only ever sees a finished capture.
    val launcher = rememberLauncherForActivityResult(MomentumCameraContract()) { it?.let(onResult) }
    // Keyed on launcher, so callers keep the same wrapper across recompositions until the launcher
    // itself changes.
    return remember(launcher) { MomentumCameraLauncher { launcher.launch(it) } }
}

/**
 * The capture flow a camera-launching screen hosts. The capture screen takes the picture; then photo
 * Studio edits that photo when the call asks for it (`options.edit`), and the
 * finished edit moves on through `finish`. Video skips the edit. Back, on the capture screen, calls
 * `finish(null)`.
 */
@Composable
fun CameraFlow(
    options: CameraOptions,
    finish: (CameraResult?) -> Unit,
) {
    val captured = remember { mutableStateOf<CameraResult?>(null) }
    val saving = remember { mutableStateOf(false) }
    val scope = rememberCoroutineScope()
    val context = LocalContext.current
    val edit = captured.value
    val kind = options.editKind

    // This test must match the one in onResult below; otherwise a stored capture would open
    // neither screen.
    if (edit != null && options.edit && !edit.isVideo && kind != null) {
        // Document scans open on a one-tap Scan look; everything else starts unedited.
        val editStart = if (kind == "document") documentStart() else null
        PhotoStudioContent(
            source = edit.uri,
            editKind = kind,
            initialEdits = editStart,
            // `saving` keeps a second save from starting while one is still running.
            onSave = save@{ edits ->
                if (saving.value) return@save
                saving.value = true
                scope.launch {
                    val rendered = runCatching {
                        val file = PhotoRender.export(context, edit.uri, edits, kind)
                        val pdf = if (kind == "document") {
                            // Writes the one-page PDF off the main thread.
                            withContext(Dispatchers.IO) { onePagePdf(context, file) }
                        } else {
                            null
                        }
                        // Only the file, type and edit fields change; every other field of the
                        // capture carries over.
                        edit.copy(
                            mime = "image/jpeg",
                            editsJson = edits.toJson().toString(),
                            uri = Uri.fromFile(file),
                            pdfUri = pdf?.let(Uri::fromFile),
                        )
                    }.getOrDefault(edit)
                    // Cleared on both the success and fallback paths before finishing.
                    saving.value = false
                    finish(rendered)
                }
            },
            onCancel = { captured.value = null },
        )
    } else {
        // Results that need no edit go straight back; the rest open in photo Studio.
        CameraScreen(
            options = options,
            onResult = { result ->
                if (options.edit && !result.isVideo && options.editKind != null) {
                    // Storing the capture recomposes this flow into the Studio branch above.
                    captured.value = result
                } else {
                    finish(result)
                }
            },
            onCancel = { finish(null) },
        )
    }
}

/** The starting edits for a document scan: a free crop and a high-contrast, low-colour look. */
private fun documentStart(): PhotoEdits =
    PhotoEdits(
        Crop("free"),
        PhotoLook(
            brightness = 8,
            contrast = 35,
            saturation = -60,
            sharpness = 30,
        ),
    )

/**
 * A single-page PDF wrapping the scan: width 595 pt (A4), height scaled to the
 * image's aspect.
 */
fun onePagePdf(context: android.content.Context, jpeg: File): File {
    val bitmap: Bitmap = BitmapFactory.decodeFile(jpeg.path)
    // Clamp the page height so an extreme aspect still gives a usable page.
    val height = (595f * bitmap.height / bitmap.width).toInt().coerceIn(200, 2000)
    val document = PdfDocument()
    try {
        // For a 1000×1500 scan the page is 595×892 points; when the height is clamped, the image is
        // stretched to fill the page.
        val page = document.startPage(PdfDocument.PageInfo.Builder(595, height, 1).create())
        page.canvas.drawBitmap(bitmap, null, Rect(0, 0, 595, height), Paint(Paint.FILTER_BITMAP_FLAG))
        document.finishPage(page)
        val dir = File(context.cacheDir, "scans").apply { mkdirs() }
        // The millisecond timestamp keeps successive scans from overwriting each other.
        val out = File(dir, "scan-${System.currentTimeMillis()}.pdf")
        out.outputStream().use { document.writeTo(it) }
        return out
    } finally {
        // Closed only after writeTo, since the write needs the open document.
        document.close()
        bitmap.recycle()
    }
}
