/*
 * Shows photos with a PhotoLook applied and provides a full-screen editor for changing that look.
 * rememberPhoto decodes a Uri at a given size off the main thread into Compose state. LookedPhoto
 * draws that bitmap through PhotoEdit.colorFilter with a radial vignette, either cropped or
 * fitted. PhotoStrip lists the post's photos and hands a tapped Uri to `edit`. PhotoEditor keeps a
 * draft PhotoLook that the filter swatches (FilterItem) and the Adjust sliders replace with
 * copies; Done passes the draft to `done`, and Cancel or dismiss discards it.
 */
package app.momentum.spaces

import android.net.Uri
import androidx.compose.foundation.Image
import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.aspectRatio
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.navigationBarsPadding
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.statusBarsPadding
import androidx.compose.foundation.lazy.LazyRow
import androidx.compose.foundation.lazy.itemsIndexed
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Slider
import androidx.compose.material3.SliderDefaults
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Brush
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.ImageBitmap
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.semantics.Role
import androidx.compose.ui.semantics.contentDescription
import androidx.compose.ui.semantics.heading
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.semantics.stateDescription
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp
import androidx.compose.ui.window.Dialog
import androidx.compose.ui.window.DialogProperties
import app.momentum.account.PhotoLook
import app.momentum.spaces.camera.Accent
import app.momentum.spaces.camera.PhotoRender
import androidx.compose.ui.graphics.asImageBitmap
import androidx.compose.foundation.border
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.ui.graphics.ColorFilter
import androidx.compose.ui.graphics.ColorMatrix
import androidx.compose.ui.semantics.selected
import app.momentum.design.Momentum
import app.momentum.design.tr
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

/** Decode a photo at `longest` on its long edge, off the main thread; null until loaded or on failure. */
@Composable
private fun rememberPhoto(uri: Uri, longest: Int): ImageBitmap? {
    // The context is read during composition and captured by the effect below, which passes it to
    // the decoder.
    val ctx = LocalContext.current
    // Keying on both uri and longest gives a fresh null state for a new photo or size, so the
    // previous photo's bitmap is not shown while the new one decodes.
    val bitmap = remember(uri, longest) { mutableStateOf<ImageBitmap?>(null) }
    // The effect restarts when uri or longest changes, cancelling any decode still running for the
    // old pair.
    LaunchedEffect(uri, longest) {
        // runCatching turns a decode exception into null, so callers only ever see "no image yet"
        // rather than an error.
        bitmap.value = runCatching {
            // Decoding and the ImageBitmap conversion run on the IO dispatcher; only the finished
            // result is written back to the state.
            withContext(Dispatchers.IO) { PhotoRender.decode(ctx, uri, longest).asImageBitmap() }
        }.getOrNull()
    }
    // Reading .value here makes the calling composable recompose once the decode stores its
    // bitmap.
    return bitmap.value
}

/** A photo with its [PhotoLook] applied (color filter + vignette) on a black backdrop.
 *
 * @param crop true (default) fills the `modifier` box with a center crop;
 *   false fits the whole image at its natural aspect (used in the editor so you see the entire
 *   photo).
 */
@Composable
fun LookedPhoto(
    uri: Uri,
    look: PhotoLook,
    longest: Int,
    modifier: Modifier = Modifier,
    crop: Boolean = true,
) {
    // While this is null, only the black backdrop is drawn, plus the vignette in crop mode.
    val bitmap = rememberPhoto(uri, longest)
    Box(modifier.background(Color.Black), contentAlignment = Alignment.Center) {
        // In crop mode the image and the vignette both fill the outer box, so the shading follows
        // the box edges whatever the photo's shape.
        if (crop) {
            bitmap?.let {
                Image(
                    bitmap = it,
                    contentDescription = null,
                    contentScale = ContentScale.Crop,
                    colorFilter = PhotoEdit.colorFilter(look),
                    modifier = Modifier.matchParentSize(),
                )
            }
            // This sits outside the let, so the vignette is drawn even before the bitmap arrives.
            Vignette(look, Modifier.matchParentSize())
        } else {
            bitmap?.let { bmp ->
                val aspect = bmp.width.toFloat() / bmp.height.toFloat()
                // The inner box takes the photo's own aspect, for example 1600x1200 gives 1.333,
                // so FillBounds does not stretch the photo and the vignette hugs its edges rather
                // than the letterbox.
                Box(Modifier.aspectRatio(aspect), contentAlignment = Alignment.TopStart) {
                    Image(
                        bitmap = bmp,
                        contentDescription = null,
                        contentScale = ContentScale.FillBounds,
                        colorFilter = PhotoEdit.colorFilter(look),
                        modifier = Modifier.matchParentSize(),
                    )
                    // Placing the vignette inside the aspect box keeps it off the black bars
                    // around a fitted photo.
                    Vignette(look, Modifier.matchParentSize())
                }
            }
        }
    }
}

/** The vignette overlay, shared by both crop and fit frames. */
@Composable
private fun Vignette(look: PhotoLook, modifier: Modifier) {
    // The strength comes from combined(), not from the look's raw vignette field.
    val v = look.combined().vignette
    // Zero or a negative value draws no overlay at all.
    if (v > 0) {
        // Maps 0..100 to an edge alpha of 0..0.75; for example 40 gives 0.4 × 0.75 = 0.3.
        val a = (v.toFloat() / 100f) * 0.75f
        // Fully transparent out to 55% of the radius, then ramping to the computed black alpha at
        // the edge.
        Box(
            modifier.background(
                Brush.radialGradient(
                    0.55f to Color.Transparent,
                    1.0f to Color.Black.copy(alpha = a),
                )
            )
        )
    }
}

/** The post-composer photo strip: a thumbnail per photo; tap a thumbnail to open the
 * full-screen editor. */
@Composable
fun PhotoStrip(
    media: List<Uri>,
    looks: Map<Uri, PhotoLook>,
    enabled: Boolean,
    edit: (Uri) -> Unit,
) {
    // The hint text sits under the row, 6dp below the thumbnails.
    Column(verticalArrangement = Arrangement.spacedBy(6.dp)) {
        LazyRow(horizontalArrangement = Arrangement.spacedBy(8.dp)) {
            // Items are keyed by the Uri string so each thumbnail's state follows its photo when
            // the list changes; Compose requires unique keys, so media must not hold the same Uri
            // twice.
            itemsIndexed(media, key = { _, uri -> uri.toString() }) { index, _ ->
                PhotoStripItemContent(media, looks, index, enabled, edit)
            }
        }
        // Tell the user the tile is interactive (tap to edit).
        Text(
            tr("Tap a photo to add a filter or adjust it."),
            style = MaterialTheme.typography.bodySmall,
            color = Momentum.tokens.muted,
        )
    }
}

/** Full-screen in-app editor: a big live preview of ONE photo, then a Filters/Adjust picker.
 *
 * Styling is local to the preview ([LookedPhoto]) and swatches, written into a draft; Done
 * commits the draft via `done`, Cancel/dismiss discards it. */
@Composable
fun PhotoEditor(
    uri: Uri,
    initial: PhotoLook,
    done: (PhotoLook) -> Unit,
    cancel: () -> Unit,
) {
    // The draft restarts from initial only when uri changes; a new initial for the same uri does
    // not replace edits in progress.
    var draft by remember(uri) { mutableStateOf(initial) }
    // Holds "filters" or "adjust", matched against the keys of the mode toggle below; it is not
    // keyed on uri, so the chosen mode survives switching photos.
    var mode by remember { mutableStateOf("filters") }
    // Decode a small copy ONCE; the filter swatches all reuse this same bitmap.
    val swatchSrc = rememberPhoto(uri, 240)

    // Dismissing with back or an outside tap calls cancel, so it discards the draft exactly like
    // the Cancel button.
    Dialog(
        onDismissRequest = cancel,
        properties = DialogProperties(usePlatformDefaultWidth = false, decorFitsSystemWindows = false),
    ) {
        // The insets padding keeps the top bar and the panel clear of the system bars, since the
        // dialog does not fit the window decor.
        Column(
            Modifier.fillMaxSize()
                .background(Color(0xFF0E0E12))
                .statusBarsPadding()
                .navigationBarsPadding(),
            verticalArrangement = Arrangement.Top,
        ) {
            // Top bar: Cancel / Edit / Done. Sized for easy tapping.
            Row(
                Modifier.fillMaxWidth().padding(horizontal = 8.dp, vertical = 4.dp),
                verticalAlignment = Alignment.CenterVertically,
            ) {
                // Cancel never reads the draft; the caller's stored look stays untouched.
                TextButton(onClick = cancel, modifier = Modifier.heightIn(min = 48.dp)) { CancelLabel() }
                Text(
                    tr("Edit"), Modifier.weight(1f).semantics { heading() },
                    color = Color.White, style = MaterialTheme.typography.titleMedium,
                    fontWeight = FontWeight.SemiBold, textAlign = TextAlign.Center,
                )
                // Done hands over the draft as it stands, with filter and adjustments together.
                TextButton(onClick = { done(draft) }, modifier = Modifier.heightIn(min = 48.dp)) { DoneLabel() }
            }

            // Big live preview. The WHOLE photo is shown (fit, not cropped) so you can judge
            // the full image. Centered, fills the available height.
            Box(
                Modifier.weight(1f).fillMaxWidth().padding(12.dp),
                contentAlignment = Alignment.Center,
            ) {
                // The preview decodes at 1600 and the swatches at 240; because rememberPhoto is
                // keyed on longest, these are two separate decodes of the same uri.
                val shape = RoundedCornerShape(12.dp)
                // The draft is passed on every change, so each swatch tap or slider move restyles
                // the preview at once without decoding again.
                LookedPhoto(
                    uri = uri, look = draft, longest = 1600,
                    crop = false,
                    modifier = Modifier.fillMaxSize().clip(shape),
                )
            }

            // Filters / Adjust mode toggle + Reset.
            Row(
                Modifier.fillMaxWidth().padding(horizontal = 12.dp),
                horizontalArrangement = Arrangement.spacedBy(8.dp),
                verticalAlignment = Alignment.Top,
            ) {
                // The first value of each pair is the mode key compared with mode; only the second
                // value is shown, through tr.
                listOf("filters" to "Filters", "adjust" to "Adjust").forEach { (key, label) ->
                    val selected = mode == key
                    Text(
                        tr(label),
                        modifier = Modifier
                        // Minimum 40dp height (heightIn min) so pills are dependably tappable.
                            .clip(RoundedCornerShape(50)).background(if (selected) Color.White else Color.White.copy(alpha = 0.12f))
                            .clickable(role = Role.Tab, onClick = { mode = key })
                            .semantics { stateDescription = if (selected) "Selected" else "Not selected" }
                            .heightIn(min = 40.dp).padding(horizontal = 18.dp, vertical = 10.dp),
                        color = if (selected) Color.Black else Color.White,
                        style = MaterialTheme.typography.labelLarge,
                    )
                }
                // The spacer takes the leftover width, pushing Reset to the far right.
                Spacer(Modifier.weight(1f))
                // Reset clears all styling while staying in the editor.
                if (!draft.isOriginal) {
                    // Reset swaps in a default PhotoLook but stays open; nothing is committed
                    // until Done.
                    TextButton(onClick = { draft = PhotoLook() }, modifier = Modifier.heightIn(min = 40.dp)) { ResetLabel() }
                }
            }

            // Mode panel: Filters = a filter carousel; Adjust = sliders.
            if (mode == "filters") {
                // Only one panel is composed at a time, so the swatch row is built only in filters
                // mode.
                LazyRow(
                    Modifier.fillMaxWidth().padding(vertical = 14.dp),
                    contentPadding = PaddingValues(horizontal = 12.dp),
                    horizontalArrangement = Arrangement.spacedBy(10.dp),
                ) {
                    // FilterItem hands back the current draft, and only its filter id is replaced,
                    // so brightness and the other adjustments survive a filter change.
                    itemsIndexed(PhotoLook.FILTERS, key = { _, filter -> filter.id }) { _, filter ->
                        FilterItem(filter, draft, swatchSrc) { draft = it.copy(filter = filter.id) }
                    }
                }
            } else {
                // The fixed 260dp height with scrolling keeps the preview's size steady when
                // switching between the two modes.
                Column(
                    Modifier.fillMaxWidth().height(260.dp).verticalScroll(rememberScrollState()).padding(horizontal = 20.dp, vertical = 8.dp),
                    verticalArrangement = Arrangement.Top,
                ) {
                    // One labelled slider per adjustment; signed ones start at -100.
                    listOf(
                        Adjust("Brightness", draft.brightness, -100) { draft = draft.copy(brightness = it) },
                        Adjust("Contrast", draft.contrast, -100) { draft = draft.copy(contrast = it) },
                        Adjust("Saturation", draft.saturation, -100) { draft = draft.copy(saturation = it) },
                        Adjust("Warmth", draft.warmth, -100) { draft = draft.copy(warmth = it) }, // cool ↔ warm
                        Adjust("Fade", draft.fade, 0) { draft = draft.copy(fade = it) },
                        Adjust("Vignette", draft.vignette, 0) { draft = draft.copy(vignette = it) },
                    ).forEach { adj ->
                        Row(verticalAlignment = Alignment.CenterVertically) {
                            // The label is translated, and the same tr(adj.name) also becomes the
                            // slider's contentDescription.
                            Text(tr(adj.name), Modifier.weight(1f), color = Color.White, style = MaterialTheme.typography.bodyMedium)
                            // The value is shown as the raw integer, for example -25 or 60, with
                            // no unit.
                            Text("${adj.value}", color = Color.White.copy(alpha = 0.7f), style = MaterialTheme.typography.labelMedium)
                        }
                        // toInt truncates toward zero, so 37.9 stores 37 and -12.6 stores -12; the
                        // range runs from the adjustment's min up to 100. For signed sliders the
                        // active track uses the same colour as the inactive one, so no side looks
                        // filled from -100.
                        Slider(
                            value = adj.value.toFloat(),
                            onValueChange = { adj.set(it.toInt()) },
                            // Announce as tr("Brightness") etc. for screen readers (the label
                            // Text isn't linked to the Slider, so give it a contentDescription).
                            modifier = Modifier.semantics { contentDescription = tr(adj.name) },
                            valueRange = adj.min.toFloat()..100f,
                            colors = SliderDefaults.colors(
                                thumbColor = Color.White,
                                activeTrackColor = if (adj.min < 0) Color.White.copy(alpha = 0.2f) else Color(0xFF9D8CFF),
                                inactiveTrackColor = Color.White.copy(alpha = 0.2f),
                            ),
                        )
                    }
                }
            }
        }
    }
}

/**
 * Bundles one slider: its label, the current value, the lower bound, and a setter that writes a
 * copied draft; the upper bound is always 100.
 */
private data class Adjust(val name: String, val value: Int, val min: Int, val set: (Int) -> Unit)

@Composable
private fun CancelLabel() = Text(tr("Cancel"), color = Color.White)

/**
 * Done is the only top-bar label in the accent colour and semibold, marking it as the commit
 * action.
 */
@Composable
private fun DoneLabel() = Text(tr("Done"), color = Accent, fontWeight = FontWeight.SemiBold)

@Composable
private fun ResetLabel() = Text(tr("Reset"), color = Color.White.copy(alpha = 0.8f))

/** One filter swatch: [swatch] drawn with [filter] on top of the draft's own adjustments; tapping passes the draft to [pick]. */
@Composable
private fun FilterItem(filter: PhotoLook.Filter, draft: PhotoLook, swatch: ImageBitmap?, pick: (PhotoLook) -> Unit) {
    /**
     * A swatch counts as selected when the draft's filter id equals this filter's id.
     */
    val selected = draft.filter == filter.id
    /**
     * The RadioButton role together with the selected semantics lets screen readers announce the
     * swatches as a single-choice group, using the filter name as the click label.
     */
    Column(
        Modifier.width(72.dp)
            .clickable(onClickLabel = tr(filter.name), role = Role.RadioButton) { pick(draft) }
            .semantics { this.selected = selected },
        horizontalAlignment = Alignment.CenterHorizontally,
    ) {
        // The border comes after the clip, so the accent outline follows the same 10dp rounded
        // corners.
        Box(
            Modifier.size(66.dp).clip(RoundedCornerShape(10.dp))
                .then(if (selected) Modifier.border(2.dp, Accent, RoundedCornerShape(10.dp)) else Modifier)
                .background(Color.DarkGray),
        ) {
            // Until the 240px decode finishes, each swatch is just a dark grey tile.
            swatch?.let {
                // Each swatch is tinted with the draft's matrix with this filter swapped in, so it
                // previews the result of picking it with the current adjustments; the vignette is
                // not shown on swatches.
                Image(
                    bitmap = it,
                    contentDescription = null,
                    modifier = Modifier.fillMaxSize(),
                    contentScale = ContentScale.Crop,
                    colorFilter = ColorFilter.colorMatrix(ColorMatrix(draft.copy(filter = filter.id).matrix())),
                )
            }
        }
        // The name turns the accent colour when selected, matching the border on the tile.
        Text(
            tr(filter.name),
            Modifier.padding(top = 4.dp),
            color = if (selected) Accent else Color.White,
            style = MaterialTheme.typography.labelMedium,
        )
    }
}
