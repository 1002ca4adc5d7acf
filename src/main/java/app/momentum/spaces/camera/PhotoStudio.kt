/*
 * Runs the photo editor. The source picture is decoded off the main thread, and its base look
 * (crop, filter, canvas) is rendered to a bitmap sized to fit the free space. Layers and strokes
 * are drawn over that bitmap on each draw pass by PhotoRender.drawOverlay. Edits are an immutable
 * PhotoEdits: the canvas gesture publishes interim copies to `live`, and finished gestures, filter
 * picks, stickers and the text dialog replace `edits` through `commit`, which also clears `live`.
 * The text dialog opens whenever `entry` is set; if `selected` names an existing layer when it is
 * confirmed, that layer is changed instead of a new one being added.
 */
package app.momentum.spaces.camera

import android.content.Context
import android.graphics.Bitmap
import android.net.Uri
import androidx.activity.compose.BackHandler
import androidx.compose.foundation.Image
import androidx.compose.foundation.background
import androidx.compose.foundation.gestures.awaitFirstDown
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.BoxWithConstraints
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.aspectRatio
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.safeDrawingPadding
import androidx.compose.foundation.lazy.LazyRow
import androidx.compose.foundation.lazy.grid.GridCells
import androidx.compose.foundation.lazy.grid.LazyVerticalGrid
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.produceState
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberUpdatedState
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.drawWithContent
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.ImageBitmap
import androidx.compose.ui.graphics.asImageBitmap
import androidx.compose.ui.graphics.drawscope.drawIntoCanvas
import androidx.compose.ui.graphics.nativeCanvas
import androidx.compose.ui.input.pointer.AwaitPointerEventScope
import androidx.compose.ui.input.pointer.pointerInput
import androidx.compose.ui.input.pointer.positionChange
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.platform.LocalDensity
import androidx.compose.ui.unit.dp
import app.momentum.account.Layer
import app.momentum.account.PhotoEdits
import app.momentum.account.PhotoLook
import app.momentum.account.Stroke
import app.momentum.design.MomentumDarkTokens
import app.momentum.design.tr
import java.util.UUID
import kotlin.coroutines.cancellation.CancellationException
import kotlin.math.abs
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

/** The studio's highlight colour: the dark theme's accent, since the studio is always dark. */
internal val Accent: Color = MomentumDarkTokens.accent

/** A fresh id for a new layer. */
internal fun newId(): String = UUID.randomUUID().toString().take(8)

/** What the text entry holds while it is open: the words and the chosen face ([PhotoRender.Font] id). */
internal data class TextEntryInput(val text: String = "", val font: String = PhotoRender.FONTS[0].id)

/**
 * Photo Studio: edits [source] as a [PhotoEdits] list — filters, stickers, text and drawing — over a
 * live render. Done passes the edits to [onSave]; Cancel (or back) calls [onCancel].
 */
@Composable
fun PhotoStudioContent(
    source: Uri,
    editKind: String,
    initialEdits: PhotoEdits?,
    onSave: (PhotoEdits) -> Unit,
    onCancel: () -> Unit,
) {
    val ctx = LocalContext.current
    // Keyed on the source, so a new picture starts again from initialEdits; a change in
    // initialEdits alone keeps the current edits.
    var edits by remember(source) { mutableStateOf(initialEdits ?: PhotoEdits()) }
    // Live edits while a finger is down; committed ones go to `edits`.
    var live by remember(source) { mutableStateOf<PhotoEdits?>(null) }
    var tab by remember { mutableStateOf("filters") }
    val selected = remember { mutableStateOf<String?>(null) }
    val entry = remember { mutableStateOf<TextEntryInput?>(null) }
    val failed = remember(source) { mutableStateOf(false) }
    // Leaving (a source change or disposal) cancels decoding without marking a failure; any other
    // error shows the message below.
    val bitmap by produceState<Bitmap?>(null, source) { value = runCatching { withContext(Dispatchers.IO) { decodeSource(ctx, source) } }.onFailure { if (it !is CancellationException) failed.value = true }.getOrNull() }
    // A 120-pixel-wide preview with the picture's proportions: 4000×3000 gives 120×90, and a
    // 4000×2 strip would round to 0 and is raised to 1.
    val thumb = remember(bitmap) { bitmap?.let { Bitmap.createScaledBitmap(it, 120, (120f * it.height / it.width).toInt().coerceAtLeast(1), true).asImageBitmap() } }
    // The interim gesture state wins while a finger is down.
    val shown = live ?: edits
    val commit: (PhotoEdits) -> Unit = { edits = it; live = null }
    // The gesture handler is keyed only on size and tab, so it reads the latest shown edits
    // through this state without restarting.
    val current = rememberUpdatedState(shown)
    BackHandler(onBack = onCancel)

    Column(Modifier.fillMaxSize().background(Color.Black).safeDrawingPadding()) {
        Row(Modifier.fillMaxWidth().padding(horizontal = 8.dp), verticalAlignment = Alignment.CenterVertically) {
            TextButton(onClick = onCancel, content = ComposableSingletonsPhotoStudioKt.cancelLabel)
            Spacer(Modifier.weight(1f))
            // "Clear drawing" replaces Reset only on the Draw tab with strokes present; both read
            // the committed edits.
            if (tab == "draw" && edits.strokes.isNotEmpty()) {
                TextButton(onClick = { commit(edits.copy(strokes = emptyList())) }, content = ComposableSingletonsPhotoStudioKt.clearDrawingLabel)
            } else if (!edits.isEmpty) {
                TextButton(onClick = { commit(PhotoEdits()) }, content = ComposableSingletonsPhotoStudioKt.resetLabel)
            }
            // Saves committed edits only; a gesture still in progress isn't included.
            TextButton(onClick = { onSave(edits) }, content = ComposableSingletonsPhotoStudioKt.doneLabel)
        }
        BoxWithConstraints(Modifier.weight(1f).fillMaxWidth(), contentAlignment = Alignment.Center) {
            val bmp = bitmap
            if (bmp == null) {
                if (failed.value) Text(tr("This photo couldn't be opened."), color = Color.White)
                else CircularProgressIndicator(color = Accent)
            } else {
                // The aspect is width over height. With a 1080×1200 box and aspect 1.5, w =
                // min(1080, 1800) = 1080 and h = 720.
                val aspect = PhotoRender.canvasAspect(shown, bmp.width, bmp.height)
                val density = LocalDensity.current
                val boxW = with(density) { maxWidth.toPx() }
                val boxH = with(density) { maxHeight.toPx() }
                val w = minOf(boxW, boxH * aspect)
                val h = w / aspect
                // Keyed on crop, look, canvas and size only, with layers and strokes stripped out.
                // Moving a sticker or drawing doesn't re-render the base, because the overlay
                // draws those.
                val image by produceState<ImageBitmap?>(null, bmp, shown.crop, shown.look, shown.canvas, w, h) {
                    value = withContext(Dispatchers.Default) { renderStudioImage(bmp, shown.copy(layers = emptyList(), strokes = emptyList()), w.toInt(), h.toInt()) }
                }
                // Opaque white ARGB with a width of 0.01 of the canvas width.
                val pen = Triple("pen", 0xFFFFFFFFL, 0.01f)
                Box(
                    Modifier.aspectRatio(aspect)
                        .pointerInput(
                            w, h, tab,
                            block = StudioCanvasPointerHandler(
                                w, h, tab, current, pen, commit, { live = it }, selected,
                                { selected.value = it }, { l -> entry.value = TextEntryInput(l.text, l.font); selected.value = l.id }, ctx,
                            ),
                        )
                        .drawWithContent {
                            drawContent()
                            // The overlay is redrawn from `shown` at the box's size on every draw
                            // pass, so live moves appear at once.
                            drawIntoCanvas { PhotoRender.drawOverlay(ctx, it.nativeCanvas, shown, size.width, size.height) }
                        },
                ) {
                    // Until the base render finishes, only the overlay shows.
                    image?.let { Image(it, null, Modifier.fillMaxSize()) }
                }
            }
        }
        Row(Modifier.fillMaxWidth().padding(8.dp), horizontalArrangement = Arrangement.SpaceEvenly) {
            for ((id, label) in listOf("filters" to "Filters", "stickers" to "Stickers", "text" to "Text", "draw" to "Draw")) {
                // Opening the Text tab clears the selection and opens an empty entry, so
                // confirming it adds a new layer.
                TextButton(onClick = {
                    tab = id
                    if (id == "text") { selected.value = null; entry.value = TextEntryInput() }
                }) { Text(tr(label), color = if (tab == id) Accent else Color.White) }
            }
        }
        when (tab) {
            "filters" -> LazyRow(
                Modifier.fillMaxWidth().height(100.dp),
                contentPadding = PaddingValues(horizontal = 12.dp),
                horizontalArrangement = Arrangement.spacedBy(8.dp),
            ) {
                // Filter choices read and commit against the committed edits.
                val content = FilterControlsItemContent(PhotoLook.FILTERS, edits, commit, thumb)
                items(PhotoLook.FILTERS.size) { content(this, it) }
            }
            "stickers" -> LazyVerticalGrid(GridCells.Adaptive(52.dp), Modifier.fillMaxWidth().height(160.dp)) {
                val content = StickerControlsItemContent(STUDIO_STICKERS) { em ->
                    StickerControlsAddAction({ l -> commit(edits.copy(layers = edits.layers + l)) }, em).invoke()
                }
                items(STUDIO_STICKERS.size) { content(this, it) }
            }
            else -> Spacer(Modifier.height(8.dp))
        }
    }

    val open = entry.value
    if (open != null) {
        // Each new entry resets the dialog's working copy; typing changes only this copy, not
        // `entry`.
        val input = remember(open) { mutableStateOf(open) }
        // On confirm the text is trimmed, so "  " counts as empty. If `selected` still names a
        // layer, empty text removes that layer and other text updates its text and font.
        // Otherwise, empty text adds nothing and other text appends a new text layer.
        AlertDialog(
            onDismissRequest = { entry.value = null },
            confirmButton = {
                TextButton(onClick = {
                    val text = input.value.text.trim()
                    val id = selected.value
                    val layers = if (id != null && edits.layers.any { it.id == id }) {
                        // Editing an existing layer: empty text removes it.
                        if (text.isEmpty()) edits.layers.filter { it.id != id }
                        else edits.layers.map { if (it.id == id) it.copy(text = text, font = input.value.font) else it }
                    } else if (text.isEmpty()) edits.layers
                    else edits.layers + Layer(id = newId(), kind = "text", text = text, font = input.value.font)
                    commit(edits.copy(layers = layers))
                    entry.value = null
                }, content = ComposableSingletonsPhotoStudioKt.textDialogDoneLabel)
            },
            dismissButton = { TextButton(onClick = { entry.value = null }, content = ComposableSingletonsPhotoStudioKt.textDialogCancelLabel) },
            containerColor = Color(0xFF1B1B1F),
            text = {
                Column(verticalArrangement = Arrangement.spacedBy(12.dp)) {
                    OutlinedTextField(input.value.text, { input.value = input.value.copy(text = it) }, Modifier.fillMaxWidth())
                    LazyRow(horizontalArrangement = Arrangement.spacedBy(8.dp)) {
                        // The font row writes the chosen face into the same working copy.
                        val content = FontItemContent(PhotoRender.FONTS, ctx, input)
                        items(PhotoRender.FONTS.size) { content(this, it) }
                    }
                }
            },
        )
    }
}

/** The emoji offered on the Stickers tab. */
private val STUDIO_STICKERS = listOf(
    "😀", "😂", "😍", "🥳", "😎", "🤩", "😢", "🙏", "👍", "👏", "🔥", "✨", "❤️", "💯", "🎉", "🌸",
    "☀️", "🌙", "⭐", "🎶", "📚", "🏏", "🍕", "☕",
)

/**
 * One gesture on the studio canvas. On the Draw tab a finger lays down a [Stroke] in [pen]
 * (tool, colour, width as a fraction of the width); elsewhere a touch picks the nearest layer,
 * a drag moves it, and a tap on a text layer opens it for editing ([onEditText]). A touch on no
 * layer clears the selection. Moves show through [live]; the finished gesture goes to [commit].
 */
internal fun StudioCanvasGesture(
    w: Float,
    h: Float,
    tab: String,
    current: State<PhotoEdits>,
    pen: Triple<String, Long, Float>,
    commit: (PhotoEdits) -> Unit,
    live: (PhotoEdits) -> Unit,
    selectedNow: State<String?>,
    select: (String?) -> Unit,
    onEditText: (Layer) -> Unit,
    @Suppress("UNUSED_PARAMETER") ctx: Context,
): suspend AwaitPointerEventScope.() -> Unit = gesture@{
    // Positions are normalised to the canvas: a touch at (540, 360) on a 1080×720 canvas becomes
    // (0.5, 0.5).
    val down = awaitFirstDown()
    // Every interim and final value is built from this snapshot, so each move replaces the
    // previous one instead of stacking on it.
    val start = current.value
    val fx = down.position.x / w
    val fy = down.position.y / h
    if (tab == "draw") {
        // A flat list of alternating x and y fractions, starting with the touch-down point.
        val points = mutableListOf(fx, fy)
        while (true) {
            val event = awaitPointerEvent()
            // Only the first finger is followed; when it vanishes or lifts, the stroke ends.
            val change = event.changes.firstOrNull { it.id == down.id } ?: break
            if (!change.pressed) break
            change.consume()
            points += change.position.x / w
            points += change.position.y / h
            // Each move rebuilds the whole stroke from all the points so far.
            live(start.copy(strokes = start.strokes + Stroke(pen.first, pen.second, pen.third, points.toList())))
        }
        // Committed even without movement, which leaves a one-point stroke.
        commit(start.copy(strokes = start.strokes + Stroke(pen.first, pen.second, pen.third, points.toList())))
        return@gesture
    }
    // A layer is hit within ±0.15 of the width and ±0.08 of the height of its position, and the
    // last match in the list wins. For a layer at (0.5, 0.5), a touch at (0.6, 0.55) hits it, but
    // one at (0.7, 0.5) misses.
    val hit = start.layers.lastOrNull { abs(it.x - fx) < 0.15f && abs(it.y - fy) < 0.08f }
    // Read before `select` replaces it, so the tap check below sees the earlier selection.
    val wasSelected = selectedNow.value
    // A touch on no layer selects null, which clears the selection.
    select(hit?.id)
    if (hit == null) return@gesture
    var moved = false
    var now = start
    while (true) {
        val event = awaitPointerEvent()
        val change = event.changes.firstOrNull { it.id == down.id } ?: break
        if (!change.pressed) break
        // Events without movement are skipped, so a still finger stays a tap.
        if (change.positionChange() != androidx.compose.ui.geometry.Offset.Zero) {
            moved = true
            change.consume()
            // Clamped to the canvas: a drag to x = −20 px puts the layer at 0.
            val x = (change.position.x / w).coerceIn(0f, 1f)
            val y = (change.position.y / h).coerceIn(0f, 1f)
            // Built from the starting snapshot, so only the latest position counts.
            now = start.copy(layers = start.layers.map { if (it.id == hit.id) it.copy(x = x, y = y) else it })
            live(now)
        }
    }
    // A tap on the text layer that was already selected opens it for editing.
    if (moved) commit(now)
    else if (hit.kind == "text" && wasSelected == hit.id) onEditText(hit)
}
