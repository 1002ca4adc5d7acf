/*
 * Shows the composer's selected photos as a horizontal strip of tappable thumbnails, each with
 * controls to reorder or remove it. Each thumbnail comes from rememberEditedThumb, which decodes
 * the photo off the main thread and, when edits exist, renders it through PhotoRender at the
 * crop's aspect with its overlay drawn on top. ComposerPhotos holds no list state of its own: taps
 * are passed to the caller through edit, move and remove, and the enabled flag turns all of them
 * off together.
 */
package app.momentum.spaces.camera

import android.graphics.Canvas
import android.net.Uri
import androidx.compose.foundation.Image
import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.lazy.LazyRow
import androidx.compose.foundation.lazy.itemsIndexed
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.ImageBitmap
import androidx.compose.ui.graphics.asImageBitmap
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.semantics.Role
import androidx.compose.ui.semantics.contentDescription
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import app.momentum.account.PhotoEdits
import app.momentum.design.Momentum
import app.momentum.design.tr
import kotlinx.coroutines.CancellationException
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import kotlin.math.roundToInt

/**
 * A decoded + edited preview of one composer photo, for the thumbnail strip. Decoded on a
 * background dispatcher and re-rendered whenever its [PhotoEdits] change, so the strip shows the
 * photo the way it will post (filtered and captioned), not the raw capture.
 */
@Composable
internal fun rememberEditedThumb(uri: Uri, edits: PhotoEdits?, longest: Int = 360): ImageBitmap? {
    val context = LocalContext.current
    // Keyed only on uri, so a change to edits keeps the old bitmap on screen until the new render
    // is ready; a new uri starts again from null.
    var bmp by remember(uri) { mutableStateOf<ImageBitmap?>(null) }
    // A change to either key cancels the running render and starts a fresh one, so a stale result
    // cannot overwrite a newer one.
    LaunchedEffect(uri, edits) {
        bmp = runCatching {
            withContext(Dispatchers.Default) {
                // Decodes with twice the target size, e.g. 720 for the default 360, giving
                // renderBase more pixels than the thumbnail needs.
                val decoded = PhotoRender.decode(context, uri, longest * 2)
                // With no edits, the decoded bitmap is used as is, at its decode size rather than
                // scaled to longest.
                if (edits == null) {
                    decoded.asImageBitmap()
                } else {
                    // The longest side becomes longest: with longest 320, ar 1.5 gives 320×213 and
                    // ar 0.8 gives 256×320.
                    val ar = PhotoRender.canvasAspect(edits, decoded.width, decoded.height)
                    val w = if (ar >= 1f) longest else (longest * ar).roundToInt()
                    val h = if (ar >= 1f) (longest / ar).roundToInt() else longest
                    // For an extreme aspect such as 0.001, 320 × 0.001 rounds to 0, so each side
                    // is held to at least 1 pixel.
                    val out = PhotoRender.renderBase(decoded, edits, w.coerceAtLeast(1), h.coerceAtLeast(1))
                    // Drawn after renderBase so the overlay sits on top of the filtered base
                    // image.
                    PhotoRender.drawOverlay(context, Canvas(out), edits, out.width.toFloat(), out.height.toFloat())
                    out.asImageBitmap()
                }
            }
        }.onFailure { if (it is CancellationException) throw it }.getOrNull()
    }
    // Null until the first render finishes, or after a failed one.
    return bmp
}

/**
 * Each photo becomes a tile, and its 1-based position is used for labels and the badge; move
 * receives a step of -1 or +1 and the caller applies it.
 */
@Composable
internal fun ComposerPhotos(
    media: List<Uri>,
    edits: Map<Uri, PhotoEdits>,
    enabled: Boolean,
    edit: (Uri) -> Unit,
    move: (Uri, Int) -> Unit,
    remove: (Uri) -> Unit,
) {
    Column(verticalArrangement = Arrangement.spacedBy(6.dp)) {
        LazyRow(horizontalArrangement = Arrangement.spacedBy(10.dp)) {
            // Keys on the uri so each tile's remembered thumbnail follows its photo when the list
            // is reordered; the same uri must not appear twice, because lazy list keys must be
            // unique.
            itemsIndexed(media, key = { _, uri -> uri.toString() }) { i, uri ->
                val num = i + 1
                val tile = rememberEditedThumb(uri, edits[uri], 320)
                Column(horizontalAlignment = Alignment.CenterHorizontally) {
                    // The tile is the edit affordance — one tap opens the editor for this photo.
                    // It shows the photo at its crop's true aspect so a panorama reads as a
                    // panorama, not a square, and wears an "Edited" chip once the author has
                    // touched it.
                    Box(
                        Modifier
                            .size(width = 100.dp, height = 125.dp) // 4:5 window; the photo may letterbox
                            .clip(RoundedCornerShape(14.dp))
                            .background(Color.Black)
                            .clickable(
                                enabled = enabled,
                                onClickLabel = tr("Edit photo {0}", num),
                                role = Role.Button,
                            ) { edit(uri) },
                        contentAlignment = Alignment.TopStart,
                    ) {
                        // While the tile is null only the black background shows; Fit letterboxes
                        // the photo inside the 4:5 box.
                        tile?.let { Image(bitmap = it, contentDescription = null, modifier = Modifier.fillMaxSize(), contentScale = ContentScale.Fit) }
                        // A missing entry and an empty PhotoEdits both show the plain "Edit" chip.
                        val edited = edits[uri]?.isEmpty == false
                        Text(
                            if (edited) "✦ " + tr("Edited") else tr("Edit"),
                            Modifier
                                .align(Alignment.BottomStart)
                                .padding(6.dp)
                                .clip(RoundedCornerShape(50))
                                .background(Color.Black.copy(alpha = 0.55f))
                                .padding(horizontal = 8.dp, vertical = 3.dp),
                            color = Color.White,
                            style = MaterialTheme.typography.labelSmall,
                        )
                        // Position badge for multi-photo reordering.
                        if (media.size > 1) {
                            // Only shown when there is more than one photo, the same condition
                            // that shows the arrows.
                            Text(
                                num.toString(),
                                Modifier
                                    .align(Alignment.TopStart)
                                    .padding(6.dp)
                                    .clip(CircleShape)
                                    .background(Color.Black.copy(alpha = 0.55f))
                                    .padding(horizontal = 7.dp, vertical = 2.dp),
                                color = Color.White,
                                style = MaterialTheme.typography.labelSmall,
                            )
                        }
                    }
                    // Move and remove controls sit below the tile, since tapping the photo edits it.
                    Row(verticalAlignment = Alignment.Top) {
                        if (media.size > 1) {
                            // The first photo's earlier arrow is disabled, as is the last photo's
                            // later arrow, so move is never asked to go past either end.
                            Small("◀", tr("Move photo {0} earlier", num), enabled && i > 0) { move(uri, -1) }
                            Small("▶", tr("Move photo {0} later", num), enabled && i < media.lastIndex) { move(uri, +1) }
                        }
                        // Remove is offered even for a single photo and depends only on enabled.
                        Small("✕", tr("Remove photo {0}", num), enabled) { remove(uri) }
                    }
                }
            }
        }
        // The hint leaves out the arrows when there is only one photo, because they are hidden
        // then.
        Text(
            if (media.size > 1) tr("Tap a photo to crop, filter or add text. Use the arrows to change the order.")
            else tr("Tap the photo to crop, filter or add text."),
            color = Momentum.tokens.muted,
            style = MaterialTheme.typography.bodySmall,
        )
    }
}

/**
 * A 36dp round button whose glyph is not meaningful when spoken, so label is given as its content
 * description.
 */
@Composable
private fun Small(symbol: String, label: String, enabled: Boolean, onClick: () -> Unit) {
    Box(
        Modifier
            .size(36.dp)
            .clip(CircleShape)
            .clickable(enabled = enabled, role = Role.Button, onClick = onClick)
            .semantics { contentDescription = label },
        contentAlignment = Alignment.Center,
    ) {
        // When disabled, the glyph is drawn in the muted colour at 40% alpha.
        Text(symbol, color = if (enabled) Momentum.tokens.text else Momentum.tokens.muted.copy(alpha = 0.4f), fontSize = 14.sp)
    }
}
