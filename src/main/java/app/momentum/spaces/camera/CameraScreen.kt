/*
 * Runs the camera capture flow in Compose. Until the CAMERA permission is granted, it shows a
 * permission ask with settings, gallery and cancel options. After that, it binds a CameraX session
 * whose use cases follow the current mode, lens and capture plan. The camera provider, extensions
 * manager and probed capabilities are produced asynchronously in a chain, each keyed on the one
 * before, and any change to them or to the lens, mode or plan rebinds the session. Photos,
 * recorded clips and scanned codes all leave through the same `deliver` callback as a
 * CameraResult; `fromGallery` turns a picked picture into one, and `keepRaw` copies a capture into
 * kept files.
 */
package app.momentum.spaces.camera

import android.Manifest
import android.content.Context
import android.content.Intent
import android.content.pm.PackageManager
import android.graphics.BitmapFactory
import android.net.Uri
import android.provider.Settings
import androidx.activity.compose.BackHandler
import androidx.activity.compose.rememberLauncherForActivityResult
import androidx.activity.result.contract.ActivityResultContracts
import androidx.camera.core.ImageAnalysis
import androidx.camera.core.ImageCapture
import androidx.camera.core.Preview
import androidx.camera.core.UseCase
import androidx.camera.extensions.ExtensionsManager
import androidx.camera.lifecycle.ProcessCameraProvider
import androidx.camera.lifecycle.awaitInstance
import androidx.camera.video.FileOutputOptions
import androidx.camera.video.QualitySelector
import androidx.camera.video.Recorder
import androidx.camera.video.Recording
import androidx.camera.video.VideoCapture
import androidx.camera.video.VideoRecordEvent
import androidx.camera.view.PreviewView
import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.gestures.detectTapGestures
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.offset
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.safeDrawingPadding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.material3.Button
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableFloatStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.produceState
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.rememberUpdatedState
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.input.pointer.pointerInput
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.platform.LocalDensity
import androidx.compose.ui.unit.IntOffset
import androidx.compose.ui.unit.dp
import androidx.compose.ui.viewinterop.AndroidView
import androidx.core.content.ContextCompat
import androidx.lifecycle.compose.LocalLifecycleOwner
import app.momentum.account.CameraCaps
import app.momentum.account.CameraPlanner
import app.momentum.account.CameraRequest
import app.momentum.design.tr
import com.google.zxing.BinaryBitmap
import com.google.zxing.MultiFormatReader
import com.google.zxing.PlanarYUVLuminanceSource
import com.google.zxing.RGBLuminanceSource
import com.google.zxing.common.HybridBinarizer
import java.io.File
import java.util.concurrent.Executors
import kotlin.math.roundToInt
import kotlinx.coroutines.Job
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

/**
 * The capture screen: a CameraX viewfinder on [options]' lens with its preset's modes. A photo
 * (or, in the QR preset, a scanned code, or a picture picked from the gallery) goes to [onResult];
 * back or close calls [onCancel]. Tap focuses, pinch zooms; in a preset with `holdForVideo`,
 * holding the shutter records a clip.
 */
@Composable
fun CameraScreen(
    options: CameraOptions,
    onResult: (CameraResult) -> Unit,
    onCancel: () -> Unit,
) {
    val ctx = LocalContext.current
    val lifecycle = LocalLifecycleOwner.current
    val scope = rememberCoroutineScope()
    // Callbacks that outlive a composition (the scan loop keyed on Unit, the recording's finalize
    // listener, the gallery coroutine) read this, so they call the latest onResult rather than the
    // one captured when they started.
    val deliver by rememberUpdatedState(onResult)
    BackHandler(onBack = onCancel)

    // Seeded from the current grant at first composition; after that, only the `ask` launcher's
    // result changes it.
    var granted by remember {
        mutableStateOf(ContextCompat.checkSelfPermission(ctx, Manifest.permission.CAMERA) == PackageManager.PERMISSION_GRANTED)
    }
    // Turns true after the first permission answer, so the settings button only appears once the
    // system dialog has answered at least once.
    var asked by remember { mutableStateOf(false) }
    val ask = rememberLauncherForActivityResult(ActivityResultContracts.RequestPermission()) { granted = it; asked = true }
    // The answer is ignored here; `startVideo` checks the RECORD_AUDIO grant itself each time a
    // recording starts.
    val audio = rememberLauncherForActivityResult(ActivityResultContracts.RequestPermission()) { }
    // GetContent yields null when the picker is dismissed, and then nothing is delivered.
    val gallery = rememberLauncherForActivityResult(ActivityResultContracts.GetContent()) { uri ->
        if (uri != null) scope.launch { captureFromGallery(options, ctx, deliver, uri) }
    }
    val galleryType = when (options.preset.gallery) {
        "video" -> "video/*"
        "any" -> "*/*"
        else -> "image/*"
    }

    if (!granted) {
        // The ask is drawn on the light theme; the bars go back to dark when it leaves.
        DisposableEffect(Unit) {
            CameraBars.onDark = false
            PermissionAskDisposable()
        }
        Column(
            Modifier.fillMaxSize().safeDrawingPadding().padding(24.dp),
            verticalArrangement = Arrangement.Center,
            horizontalAlignment = Alignment.CenterHorizontally,
        ) {
            Text(tr("Momentum needs the camera to take this picture."))
            Spacer(Modifier.size(16.dp))
            // Requesting CAMERA flips `granted` through the launcher callback, which recomposes
            // this screen into the viewfinder branch.
            Button(onClick = { ask.launch(Manifest.permission.CAMERA) }, content = ComposableSingletonsCameraScreenKt.allowCameraLabel)
            if (asked) {
                // Opens this app's own details page in system settings, built from a "package" uri
                // of the package name.
                OutlinedButton(
                    onClick = {
                        ctx.startActivity(
                            Intent(Settings.ACTION_APPLICATION_DETAILS_SETTINGS, Uri.fromParts("package", ctx.packageName, null)),
                        )
                    },
                    content = ComposableSingletonsCameraScreenKt.openAndroidSettingsLabel,
                )
            }
            if (options.allowGallery && options.preset.gallery != null) {
                TextButton(onClick = { gallery.launch(galleryType) }) { Text(tr("Choose from gallery")) }
            }
            TextButton(onClick = onCancel) { Text(tr("Cancel")) }
        }
        // None of the viewfinder state below is created while the permission is missing.
        return
    }

    val modes = options.preset.modes
    // Starts on the preset's first mode; `first()` throws on an empty list, so every preset needs
    // at least one mode.
    var mode by remember { mutableStateOf(modes.first()) }
    // Null means the back lens at every use site below (the selector and the fallback caps).
    val facing = remember { mutableStateOf<String?>(options.facing) }
    // Kept across recompositions so each rebind's new Preview attaches to the same view shown by
    // AndroidView.
    val previewView = remember { PreviewView(ctx) }
    val bound = remember { mutableStateOf<Bound?>(null) }
    val focusAt = remember { mutableStateOf<Offset?>(null) }
    val zoom = remember { mutableFloatStateOf(1f) }
    val busy = remember { mutableStateOf(false) }
    val note = remember { mutableStateOf("") }
    val held = remember { mutableStateOf(false) }
    var recording by remember { mutableStateOf<Recording?>(null) }
    // Shared between the analyzer, which writes `qr` and `frame` on the analysis thread, and the
    // scan polling loop below.
    val analysis = remember { Analysis() }
    // A single thread, so frames are analysed one at a time in arrival order.
    val analysisExecutor = remember { Executors.newSingleThreadExecutor() }
    val provider = produceState<ProcessCameraProvider?>(null) {
        // A failure leaves the provider null, so nothing is ever bound and the controls sit over a
        // black box.
        value = runCatching { ProcessCameraProvider.awaitInstance(ctx) }.getOrNull()
    }
    val ext = produceState<ExtensionsManager?>(null, provider.value) {
        // Keyed on the provider, so it runs again once the provider arrives; failure leaves it
        // null.
        value = provider.value?.let { p -> runCatching { ExtensionsManager.getInstance(ctx, p) }.getOrNull() }
    }
    // Probed off the main thread; until then the most limited camera is assumed.
    val probed by produceState<CameraCaps?>(null, provider.value, ext.value, facing.value) {
        // Re-probed whenever the provider, extensions or lens changes; a thrown probe yields null
        // and keeps the fallback caps.
        value = provider.value?.let { p -> withContext(Dispatchers.Default) { runCatching { probeViewfinderCaps(ctx, p, ext, facing) }.getOrNull() } }
    }
    // Fallback example: on SDK 34 with facing null, this is CameraCaps(sdk = 34, facing = "back").
    val caps: CameraCaps = probed ?: CameraCaps(sdk = android.os.Build.VERSION.SDK_INT, facing = facing.value ?: "back")
    val plan = remember(caps, mode) {
        // Scan mode is planned as a photo request, and the lens comes from the caps in use, so the
        // plan follows probed caps once they arrive.
        CameraPlanner.plan(caps, CameraRequest(mode = if (mode == "scan") "photo" else mode, facing = caps.facing))
    }
    DisposableEffect(Unit) { ViewfinderProviderDisposable(this, analysisExecutor, provider) }

    // (Re)bind whenever the lens, the mode or the plan changes.
    LaunchedEffect(provider.value, facing.value, mode, plan) {
        // Idle until the provider exists; since it is a key, the effect runs again when it does.
        val p = provider.value ?: return@LaunchedEffect
        val video = mode == "video" || mode == "slowmo"
        val preview = Preview.Builder().build().also { it.surfaceProvider = previewView.surfaceProvider }
        // Stills are bound only outside the video modes; Ultra HDR output is set only when the
        // plan asks for "ultra_hdr".
        val image = if (!video) {
            ImageCapture.Builder()
                .apply { if (plan.stillFormat == "ultra_hdr") setOutputFormat(ImageCapture.OUTPUT_FORMAT_JPEG_ULTRA_HDR) }
                .build()
        } else null
        // In photo modes of a hold-for-video preset, the recorder is bound alongside stills so a
        // held shutter can record without rebinding.
        val videoCapture = if (video || options.preset.holdForVideo) {
            VideoCapture.withOutput(Recorder.Builder().setQualitySelector(QualitySelector.from(CameraProbe.quality(plan.quality))).build())
        } else null
        val scan = if (mode == "scan") {
            // KEEP_ONLY_LATEST drops frames that arrive while one is still being decoded, so
            // decoding never queues up.
            ImageAnalysis.Builder().setBackpressureStrategy(ImageAnalysis.STRATEGY_KEEP_ONLY_LATEST).build().also {
                it.setAnalyzer(analysisExecutor) { frame ->
                    frame.use { f ->
                        val plane = f.planes[0]
                        val bytes = ByteArray(plane.buffer.remaining()).also { b -> plane.buffer.get(b) }
                        val source = PlanarYUVLuminanceSource(bytes, plane.rowStride, f.height, 0, 0, f.width, f.height, false)
                        // ZXing's decode throws when no code is found; runCatching turns that into
                        // null and leaves `qr` unchanged.
                        runCatching { MultiFormatReader().decode(BinaryBitmap(HybridBinarizer(source))).text }
                            .getOrNull()?.let { text -> analysis.qr = text }
                        // Counted for every analysed frame, whether or not a code was found.
                        analysis.frame++
                    }
                }
            }
        } else null
        // listOfNotNull drops absent use cases: a photo mode without holdForVideo binds only
        // preview and stills.
        val useCases = listOfNotNull<UseCase>(preview, image, videoCapture, scan)
        bound.value = runCatching {
            // Clears the previous session first; bindToLifecycle throws on an unsupported
            // combination, which moves on to the fallback below.
            p.unbindAll()
            Bound(p.bindToLifecycle(lifecycle, CameraProbe.selector(facing.value ?: "back"), *useCases.toTypedArray()), image, videoCapture, null)
        }.recoverCatching {
            // Some lenses can't run every use case at once: fall back to preview and stills.
            p.unbindAll()
            // Video modes have no ImageCapture, so a plain one is built. The fallback always
            // leaves a still capture and no recorder, so `takePhoto` works and `startVideo`
            // returns early.
            val still = image ?: ImageCapture.Builder().build()
            Bound(p.bindToLifecycle(lifecycle, CameraProbe.selector(facing.value ?: "back"), preview, still), still, null, "video")
        }.getOrElse {
            // Both binds failed: `bound` becomes null, so the shutter actions return early and
            // only this note is shown.
            note.value = tr("The camera couldn't start. Try again.")
            null
        }
        // Reset to 1 after every bind attempt, so the zoom state starts from 1 for each new
        // session.
        zoom.floatValue = 1f
    }

    // A scanned code ends the session.
    if (mode == "scan") {
        // Keyed on Unit inside the `if`, so it starts when scan mode is entered and is cancelled
        // when it leaves. It polls every 150 ms and delivers the first decoded text once.
        LaunchedEffect(Unit) {
            while (true) {
                val text = analysis.qr
                if (text != null) {
                    // A scan has no file, so the uri is empty and the payload travels in `text`.
                    deliver(CameraResult(uri = Uri.EMPTY, mime = "text/plain", text = text, source = "scan"))
                    break
                }
                delay(150)
            }
        }
    }
    // Keyed on the tap position, so each new tap restarts the clearing delay.
    LaunchedEffect(focusAt.value) { clearViewfinderFocusAfterDelay(focusAt) }

    fun takePhoto() {
        // Returns when nothing is bound or the bind failed.
        val capture = bound.value?.image ?: return
        // Ignores further taps while a capture is in flight; `busy` is handed to the callback
        // below.
        if (busy.value) return
        busy.value = true
        val dir = File(ctx.cacheDir, "camera").apply { mkdirs() }
        // Files go to cacheDir/camera and are named by timestamp.
        val jpeg = File(dir, "photo-${System.currentTimeMillis()}.jpg")
        capture.takePicture(
            ImageCapture.OutputFileOptions.Builder(jpeg).build(),
            ContextCompat.getMainExecutor(ctx),
            TakePhotoCallback(null, jpeg, ctx, deliver, plan, busy, plan.stillFormat == "raw", note),
        )
    }

    fun startVideo() {
        val capture = bound.value?.video ?: return
        // Only one recording runs at a time.
        if (recording != null) return
        val dir = File(ctx.cacheDir, "camera").apply { mkdirs() }
        val file = File(dir, "video-${System.currentTimeMillis()}.mp4")
        // Read at start time; in the hold path, the audio request is launched just before this
        // call and start doesn't wait for its answer.
        val withAudio = ContextCompat.checkSelfPermission(ctx, Manifest.permission.RECORD_AUDIO) == PackageManager.PERMISSION_GRANTED
        val pending = capture.output.prepareRecording(ctx, FileOutputOptions.Builder(file).build())
        // RECORD_AUDIO is only used when the check above passed.
        @Suppress("MissingPermission")
        recording = (if (withAudio) pending.withAudioEnabled() else pending)
            .start(ContextCompat.getMainExecutor(ctx)) { event ->
                if (event is VideoRecordEvent.Finalize) {
                    // Cleared first, so the flip and mode controls come back and a new recording
                    // can start.
                    recording = null
                    // A finalize with an error still delivers if the file exists and has bytes;
                    // only an error with a missing or empty file shows the note.
                    if (event.hasError() && (!file.exists() || file.length() == 0L)) {
                        note.value = tr("The video couldn't be recorded. Try again.")
                    } else {
                        deliver(
                            CameraResult(
                                uri = Uri.fromFile(file),
                                mime = "video/mp4",
                                durationMs = event.recordingStats.recordedDurationNanos / 1_000_000L,
                            ),
                        )
                    }
                }
            }
    }

    fun stopVideo() {
        recording?.stop()
    }

    // The preset's length cap stops a recording on its own.
    val cap = options.maxVideoSeconds
    if (recording != null && cap != null) {
        // Keyed on the recording, so each new clip restarts the timer. When `recording` goes null,
        // the effect leaves composition and the delay is cancelled. For a 30-second cap, this
        // stops at 30000 ms.
        LaunchedEffect(recording) {
            delay(cap * 1000L)
            stopVideo()
        }
    }

    Box(Modifier.fillMaxSize().background(Color.Black)) {
        AndroidView(
            factory = { previewView },
            modifier = Modifier.fillMaxSize()
                .pointerInput(Unit, viewfinderTapHandler(previewView, bound, focusAt))
                .pointerInput(Unit, viewfinderZoomHandler(bound, zoom)),
        )
        focusAt.value?.let { at ->
            val half = with(LocalDensity.current) { 28.dp.toPx() }
            Box(
                Modifier.offset { IntOffset((at.x - half).roundToInt(), (at.y - half).roundToInt()) }
                    .size(56.dp)
                    .border(2.dp, Accent, CircleShape),
            )
        }
        Column(Modifier.fillMaxSize().safeDrawingPadding()) {
            Row(Modifier.fillMaxWidth().padding(8.dp), verticalAlignment = Alignment.CenterVertically) {
                TextButton(onClick = onCancel) { Text(tr("Close"), color = Color.White) }
                Spacer(Modifier.weight(1f))
                // Hidden while recording; changing `facing` re-keys the bind effect above.
                if (caps.hasFrontCamera && recording == null) {
                    TextButton(onClick = { facing.value = if (facing.value == "front") "back" else "front" }) {
                        Text(tr("Flip"), color = Color.White)
                    }
                }
            }
            options.prompt?.let {
                Text(it, Modifier.fillMaxWidth().padding(horizontal = 24.dp), color = Color.White)
            }
            Spacer(Modifier.weight(1f))
            if (note.value.isNotEmpty()) {
                Text(note.value, Modifier.fillMaxWidth().padding(horizontal = 24.dp), color = Color.White)
            }
            // The mode strip shows only with more than one mode and no recording running.
            if (modes.size > 1 && recording == null) {
                Row(Modifier.fillMaxWidth(), horizontalArrangement = Arrangement.Center) {
                    for (m in modes) {
                        TextButton(onClick = { mode = m }) {
                            // The label capitalises the first letter before translation: "slowmo"
                            // becomes "Slowmo".
                            Text(tr(m.replaceFirstChar { it.uppercase() }), color = if (m == mode) Accent else Color.White)
                        }
                    }
                }
            }
            Row(
                Modifier.fillMaxWidth().padding(16.dp),
                horizontalArrangement = Arrangement.SpaceBetween,
                verticalAlignment = Alignment.CenterVertically,
            ) {
                if (options.allowGallery && options.preset.gallery != null) {
                    TextButton(onClick = { gallery.launch(galleryType) }) { Text(tr("Gallery"), color = Color.White) }
                } else Spacer(Modifier.size(48.dp))
                // Scan mode has no shutter, because a decoded code is delivered automatically.
                if (mode != "scan") {
                    val video = mode == "video" || mode == "slowmo"
                    var holdJob by remember { mutableStateOf<Job?>(null) }
                    Box(
                        Modifier.size(76.dp)
                            .border(4.dp, Color.White, CircleShape)
                            .padding(8.dp)
                            .background(if (recording != null) Color.Red else Color.White, CircleShape)
                            .pointerInput(video, bound.value) {
                                detectTapGestures(
                                    onPress = {
                                        if (!video && options.preset.holdForVideo && bound.value?.video != null) {
                                            holdJob = scope.launch {
                                                // A release within 400 ms cancels this job before
                                                // anything starts, so the press stays a plain tap.
                                                delay(400)
                                                // Set before recording starts, so the tap fired on
                                                // release is ignored.
                                                held.value = true
                                                if (ContextCompat.checkSelfPermission(ctx, Manifest.permission.RECORD_AUDIO) != PackageManager.PERMISSION_GRANTED) {
                                                    audio.launch(Manifest.permission.RECORD_AUDIO)
                                                }
                                                startVideo()
                                            }
                                            // Suspends here until the press ends, with `stopVideo`
                                            // and `held` handed over; the cancel after it drops a
                                            // start that hasn't fired yet.
                                            awaitShutterRelease({ stopVideo() }, held)
                                            holdJob?.cancel()
                                        }
                                    },
                                    onTap = {
                                        when {
                                            // A press that turned into a hold does nothing on
                                            // release.
                                            held.value -> Unit
                                            !video -> takePhoto()
                                            // In video modes, a tap toggles recording.
                                            recording == null -> startVideo()
                                            else -> stopVideo()
                                        }
                                    },
                                )
                            },
                    )
                }
                // Balances the left slot so the shutter stays centred.
                Spacer(Modifier.size(48.dp))
            }
        }
    }
}

/**
 * Copies a RAW (or raw-format) capture out of the cache into the app's kept files, so it outlives
 * cache clearing, and returns its uri.
 */
internal fun keepRaw(ctx: Context, file: File): Uri {
    // filesDir is not cleared with the cache, so the copy stays after cache clearing.
    val dir = File(ctx.filesDir, "camera-raw").apply { mkdirs() }
    val kept = File(dir, file.name)
    // A kept file with the same name is replaced; the cache copy is left in place.
    file.copyTo(kept, overwrite = true)
    return Uri.fromFile(kept)
}

/**
 * A picture picked from the gallery as a camera result. For the QR preset the picture is searched
 * for a code, whose text is set on the result (null text when none is found). Null when the picture
 * can't be read at all.
 */
internal fun fromGallery(ctx: Context, uri: Uri, preset: CameraPreset): CameraResult? {
    // A content type the resolver can't report is treated as JPEG.
    val mime = ctx.contentResolver.getType(uri) ?: "image/jpeg"
    if (preset != CameraPreset.QR) {
        // Only images are measured; videos and other types report 0×0.
        val (w, h) = if (mime.startsWith("image/")) PhotoRender.size(ctx, uri) else 0 to 0
        return CameraResult(uri = uri, mime = mime, width = w, height = h, source = "gallery")
    }
    // A null stream or an undecodable picture (decodeStream returns null) ends in a null result.
    val bitmap = runCatching {
        ctx.contentResolver.openInputStream(uri)?.use { BitmapFactory.decodeStream(it) }
    }.getOrNull() ?: return null
    // One ARGB int per pixel, read row by row with the bitmap width as the stride.
    val pixels = IntArray(bitmap.width * bitmap.height)
    bitmap.getPixels(pixels, 0, bitmap.width, 0, 0, bitmap.width, bitmap.height)
    val text = runCatching {
        // ZXing converts the ARGB pixels to luminance; decode throws when no code is found, and
        // that becomes null text.
        MultiFormatReader().decode(BinaryBitmap(HybridBinarizer(RGBLuminanceSource(bitmap.width, bitmap.height, pixels)))).text
    }.getOrNull()
    return CameraResult(uri = uri, mime = mime, width = bitmap.width, height = bitmap.height, text = text, source = "gallery")
}
