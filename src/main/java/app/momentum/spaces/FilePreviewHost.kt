/*
 * Shows a full-screen preview of whatever source the FilePreviewViewModel holds, and draws nothing
 * when it holds none. FilePreviewHost lays out the header, a row of actions and a body area. The
 * body is an error, a link summary, a progress indicator, or PreviewBody once a file is ready.
 * PreviewBody picks a renderer by PreviewType and loads the file on Dispatchers.IO through
 * produceState. PdfPreview opens a PdfBook per file, ties it to a DisposableEffect and renders
 * pages lazily at the list's pixel width. Each loader yields a Result whose failure shows a
 * message in place of the content.
 */
package app.momentum.spaces

import android.net.Uri
import android.widget.MediaController
import android.widget.VideoView
import androidx.activity.compose.BackHandler
import androidx.activity.compose.rememberLauncherForActivityResult
import androidx.activity.result.contract.ActivityResultContracts
import androidx.compose.foundation.Image
import androidx.compose.foundation.background
import androidx.compose.foundation.gestures.awaitEachGesture
import androidx.compose.foundation.horizontalScroll
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.BoxWithConstraints
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.WindowInsets
import androidx.compose.foundation.layout.aspectRatio
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.safeDrawing
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.layout.windowInsetsPadding
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.items
import androidx.compose.foundation.lazy.rememberLazyListState
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.LinearProgressIndicator
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Surface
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
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.ImageBitmap
import androidx.compose.ui.graphics.graphicsLayer
import androidx.compose.ui.input.pointer.pointerInput
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.platform.LocalDensity
import androidx.compose.ui.text.font.FontFamily
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.compose.ui.viewinterop.AndroidView
import app.momentum.design.Momentum
import app.momentum.design.tr
import java.io.File
import kotlin.math.roundToInt
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

/**
 * The file preview over the shell: while [vm] holds a source it shows the file (PDF pages, image,
 * document text, sheet grid, text, video/audio) with share, save, edit-in-Tools and print, or a
 * link to open outside. Back and Close call [FilePreviewViewModel.close].
 */
@Composable
fun FilePreviewHost(vm: FilePreviewViewModel, tools: ToolsViewModel) {
    // With no source nothing is composed, so the back handler and the save launcher below are also
    // absent and the screen underneath takes input as usual.
    val src = vm.source ?: return
    val t = Momentum.tokens
    val context = LocalContext.current
    // The file's MIME type is the suggested type for the created document, with a generic binary
    // type as fallback; a cancelled picker returns a null Uri and nothing is written.
    val saveTo = rememberLauncherForActivityResult(
        ActivityResultContracts.CreateDocument(vm.mime ?: "application/octet-stream"),
    ) { uri -> if (uri != null) vm.writeCopy(uri) }
    // Back is intercepted only while a source is shown, so it closes the preview and does not
    // leave the screen beneath.
    BackHandler { vm.close() }

    Surface(Modifier.fillMaxSize(), color = t.bg) {
        // Safe-drawing insets keep the header and actions clear of the status bar, cutouts and
        // navigation bar.
        Column(Modifier.fillMaxSize().windowInsetsPadding(WindowInsets.safeDrawing)) {
            Row(Modifier.fillMaxWidth().padding(horizontal = 8.dp), verticalAlignment = Alignment.CenterVertically) {
                TextButton(onClick = { vm.close() }) { Text(tr("Close"), color = t.text) }
                Text(
                    vm.name,
                    Modifier.weight(1f),
                    color = t.text,
                    fontWeight = FontWeight.SemiBold,
                    maxLines = 1,
                    overflow = TextOverflow.Ellipsis,
                )
            }
            // The action row scrolls sideways because up to five buttons may not fit a narrow
            // screen.
            Row(Modifier.fillMaxWidth().horizontalScroll(rememberScrollState()).padding(horizontal = 8.dp)) {
                // A link gets only Open. File actions appear only once vm.file is set, so nothing
                // can be shared or saved before the file is available.
                if (src is PreviewSource.Link) {
                    TextButton(onClick = outsideAction(context, src, vm)) { Text(tr("Open"), color = t.action) }
                } else if (vm.file != null) {
                    TextButton(onClick = exportAction(vm, context)) { Text(tr("Share"), color = t.action) }
                    TextButton(onClick = saveAction(vm, saveTo)) { Text(tr("Save a copy"), color = t.action) }
                    TextButton(onClick = { vm.saveToDownloads() }) { Text(tr("Save to Downloads"), color = t.action) }
                    // Edit and Print each depend on a flag of the preview type, so one type can
                    // allow either, both or neither.
                    if (vm.type.editable) {
                        TextButton(onClick = editAction(vm, src, tools)) { Text(tr("Edit in Tools"), color = t.action) }
                    }
                    if (vm.type.printable) {
                        TextButton(onClick = printAction(context, vm)) { Text(tr("Print"), color = t.action) }
                    }
                }
            }
            // The notice sits outside the body, so it can show alongside a preview, an error or a
            // spinner.
            vm.notice?.let {
                Text(it, Modifier.fillMaxWidth().padding(horizontal = 16.dp, vertical = 4.dp), color = t.muted)
            }
            Box(Modifier.weight(1f).fillMaxWidth(), contentAlignment = Alignment.Center) {
                val file = vm.file
                val error = vm.error
                // The order decides precedence: an error wins, then a link (which has no file to
                // show), then loading, and only a present, finished file reaches PreviewBody.
                when {
                    error != null -> Column(horizontalAlignment = Alignment.CenterHorizontally) {
                        Text(error, Modifier.padding(24.dp), color = t.error)
                        // A Problem source gets no retry button; every other source with an error
                        // does.
                        if (src !is PreviewSource.Problem) {
                            TextButton(onClick = { vm.retry() }) { Text(tr("Try again"), color = t.action) }
                        }
                    }
                    src is PreviewSource.Link -> Column(Modifier.padding(24.dp), horizontalAlignment = Alignment.CenterHorizontally) {
                        Text(FilePreviewViewModel.linkHost(src.url), color = t.text, style = MaterialTheme.typography.titleMedium)
                        Text(src.url, color = t.muted, style = MaterialTheme.typography.bodySmall)
                    }
                    // A known progress value gives a determinate bar 200 dp wide, otherwise an
                    // indeterminate spinner; this shows while loading or while no file exists yet.
                    vm.loading || file == null -> Column(horizontalAlignment = Alignment.CenterHorizontally) {
                        val p = vm.progress
                        if (p != null) LinearProgressIndicator(progress = { p }, Modifier.width(200.dp))
                        else CircularProgressIndicator()
                        Text(tr("Opening…"), Modifier.padding(top = 12.dp), color = t.muted)
                    }
                    else -> PreviewBody(vm.type, file)
                }
            }
        }
    }
}

/** The file itself, drawn for its [type]. */
@Composable
private fun PreviewBody(type: PreviewType, file: File) {
    val t = Momentum.tokens
    // Each branch keys its load on the file, so a different file restarts loading; a null result
    // means still loading and shows a spinner.
    when (type) {
        PreviewType.Pdf -> PdfPreview(file)
        PreviewType.Image -> {
            val image by produceState<Result<ImageBitmap>?>(null, file) {
                value = withContext(Dispatchers.IO) { decodeImageBitmap(file) }
            }
            // Zoom and pan are remembered per file, so a new picture starts at scale 1 with no
            // offset.
            val scale = remember(file) { mutableFloatStateOf(1f) }
            val offset = remember(file) { mutableStateOf(Offset.Zero) }
            BoxWithConstraints(Modifier.fillMaxSize().background(Color.Black), contentAlignment = Alignment.Center) {
                // The box's size in pixels is handed to the transform detector together with the
                // shared scale and offset.
                val w = with(LocalDensity.current) { maxWidth.toPx() }
                val h = with(LocalDensity.current) { maxHeight.toPx() }
                image?.getOrNull()?.let {
                    Image(
                        it,
                        null,
                        Modifier.fillMaxSize()
                            .pointerInput(file) { detectImageTransform(w, h, scale, offset) }
                            .pointerInput(file) { detectImageTap(scale, offset) }
                            .graphicsLayer {
                                // Reading scale and offset inside the layer block means a gesture
                                // only redraws the layer instead of recomposing the image.
                                scaleX = scale.floatValue; scaleY = scale.floatValue
                                translationX = offset.value.x; translationY = offset.value.y
                            },
                        contentScale = ContentScale.Fit,
                    )
                } ?: if (image?.isFailure == true) Text(tr("This picture couldn't be shown."), color = Color.White) else CircularProgressIndicator()
            }
        }
        PreviewType.Doc -> {
            val doc by produceState<Result<DocModel>?>(null, file) { value = withContext(Dispatchers.IO) { readDoc(file) } }
            val model = doc?.getOrNull()
            when {
                // Only "h1", "h2" and "h3" get heading styles; any other block kind is set as body
                // text.
                model != null -> LazyColumn(Modifier.fillMaxSize(), contentPadding = PaddingValues(16.dp)) {
                    items(model.blocks) { block ->
                        Text(
                            block.text,
                            Modifier.fillMaxWidth().padding(vertical = 4.dp),
                            color = t.text,
                            style = when (block.kind) {
                                "h1" -> MaterialTheme.typography.headlineSmall
                                "h2" -> MaterialTheme.typography.titleLarge
                                "h3" -> MaterialTheme.typography.titleMedium
                                else -> MaterialTheme.typography.bodyLarge
                            },
                        )
                    }
                }
                doc?.isFailure == true -> Text(tr("This document couldn't be shown."), color = t.muted)
                else -> CircularProgressIndicator()
            }
        }
        PreviewType.Sheet, PreviewType.Csv -> {
            // Keyed on the type as well as the file, because loadSheet receives the type and Sheet
            // and Csv share this branch.
            val sheet by produceState<Result<Sheet>?>(null, file, type) { value = withContext(Dispatchers.IO) { loadSheet(type, file) } }
            val s = sheet?.getOrNull()
            when {
                // Only the used rows and columns are laid out, each cell 112 dp wide and cut to
                // one line. All cells compose at once, so 500 used rows by 20 columns makes 10,000
                // Text nodes.
                s != null -> Column(Modifier.fillMaxSize().verticalScroll(rememberScrollState()).horizontalScroll(rememberScrollState()).padding(8.dp)) {
                    for (row in 0 until s.usedRows) {
                        Row {
                            for (col in 0 until s.usedCols) {
                                Text(
                                    s.display(row, col),
                                    Modifier.width(112.dp).padding(4.dp),
                                    color = t.text,
                                    maxLines = 1,
                                    overflow = TextOverflow.Ellipsis,
                                    style = MaterialTheme.typography.bodySmall,
                                )
                            }
                        }
                    }
                }
                sheet?.isFailure == true -> Text(tr("This spreadsheet couldn't be shown."), color = t.muted)
                else -> CircularProgressIndicator()
            }
        }
        PreviewType.Text -> {
            // readText returns the text and a flag, destructured below as body and cut; cut adds a
            // note that only the start is shown.
            val text by produceState<Result<Pair<String, Boolean>>?>(null, file) {
                value = withContext(Dispatchers.IO) {
                    runCatching { FilePreviewViewModel.readText(file, FilePreviewViewModel.TEXT_LIMIT) }
                }
            }
            text?.getOrNull()?.let { (body, cut) ->
                Column(Modifier.fillMaxSize().verticalScroll(rememberScrollState()).padding(16.dp)) {
                    Text(body, color = t.text, fontFamily = FontFamily.Monospace, style = MaterialTheme.typography.bodySmall)
                    if (cut) Text(tr("Only the start of this file is shown."), Modifier.padding(top = 8.dp), color = t.muted)
                }
            } ?: if (text?.isFailure == true) Text(tr("This file couldn't be shown."), color = t.muted) else CircularProgressIndicator()
        }
        // Video and audio both play in a VideoView that starts as soon as it is prepared;
        // onRelease stops playback when the view leaves composition.
        PreviewType.Video, PreviewType.Audio -> AndroidView(
            factory = { ctx ->
                VideoView(ctx).apply {
                    // The media controller is anchored to the VideoView itself, so its controls
                    // sit over the player.
                    setMediaController(MediaController(ctx).also { it.setAnchorView(this) })
                    setVideoURI(Uri.fromFile(file))
                    setOnPreparedListener { start() }
                }
            },
            modifier = Modifier.fillMaxSize().background(Color.Black),
            onRelease = { it.stopPlayback() },
        )
        // Unknown types get no reader at all, only advice to use the Share and Save actions above.
        PreviewType.Unknown -> Text(
            tr("This kind of file can't be shown here. Share it or save a copy to open it in another app."),
            Modifier.padding(24.dp),
            color = t.muted,
        )
    }
}

/** A PDF's pages one under another, with pinch and double-tap zoom. */
@Composable
private fun PdfPreview(file: File) {
    // Opening the book runs on the IO dispatcher inside runCatching, so an unreadable PDF becomes
    // a failed Result instead of an exception.
    val book by produceState<Result<PdfBook>?>(null, file) {
        value = withContext(Dispatchers.IO) { runCatching { PdfBook(file) } }
    }
    val opened = book
    // The effect is keyed on the Result and registered only once one exists. Each new book gets
    // its own effect, whose cleanup PdfBookDisposable supplies.
    if (opened != null) DisposableEffect(opened) { PdfBookDisposable(opened) }
    val pdf = opened?.getOrNull()
    when {
        pdf != null -> {
            // Zoom resets to 1 when a different book opens.
            val scale = remember(pdf) { mutableFloatStateOf(1f) }
            val list = rememberLazyListState()
            BoxWithConstraints(Modifier.fillMaxSize()) {
                // Pages are rendered at the list's width in whole pixels, so they are sharp at
                // scale 1.
                val widthPx = with(LocalDensity.current) { maxWidth.roundToPx() }
                LazyColumn(
                    state = list,
                    modifier = Modifier.fillMaxSize()
                        .pointerInput(pdf) { awaitEachGesture { pinchZoomGesture(scale) } }
                        .pointerInput(pdf) { doubleTapZoom(scale) }
                        .graphicsLayer { scaleX = scale.floatValue; scaleY = scale.floatValue },
                    verticalArrangement = Arrangement.spacedBy(8.dp),
                    contentPadding = PaddingValues(vertical = 8.dp),
                ) {
                    // A page loads only when its item is composed, keyed on index and width. Its
                    // height comes from the aspect, e.g. 1080 px wide at aspect 0.707 gives 1080 /
                    // 0.707 = 1527.5, rounded to 1528 px.
                    items(pdf.pageCount) { page ->
                        val image by produceState<ImageBitmap?>(null, page, widthPx) {
                            loadPdfPage(pdf, page, widthPx, (widthPx / pdf.aspect).roundToInt())
                        }
                        // The box takes the page's aspect ratio before the bitmap arrives, so the
                        // list does not jump, and its white background stands in for the blank
                        // page.
                        Box(Modifier.fillMaxWidth().aspectRatio(pdf.aspect).background(Color.White)) {
                            // The description counts pages from 1 while the index counts from 0.
                            image?.let { Image(it, tr("Page {0}", page + 1), Modifier.fillMaxSize(), contentScale = ContentScale.FillBounds) }
                        }
                    }
                }
            }
        }
        opened?.isFailure == true -> Text(tr("This PDF couldn't be opened."), color = Momentum.tokens.muted)
        else -> CircularProgressIndicator()
    }
}
