/*
 * Draws one tile of a lazy photo strip. It picks the photo by index, looks up that photo's look by
 * uri, draws the composite to fill a rounded tile and overlays a pill label. Taps hand the uri
 * back to the caller.
 */
package app.momentum.spaces

import android.net.Uri

import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.semantics.Role
import androidx.compose.ui.unit.dp

import app.momentum.account.PhotoLook
import app.momentum.design.tr

/** One photo in the strip: the [LookedPhoto] composite plus a filter badge. Tapping calls [edit] with its uri. */
@Composable
internal fun LazyItemScope.PhotoStripItemContent(
    items: List<Uri>, looks: Map<Uri, PhotoLook>, index: Int, enabled: Boolean, edit: (Uri) -> Unit
) {
    // The index must fall within items, or the lookup throws.
    val uri = items[index]
    // A uri with no stored look falls back to a default PhotoLook, so it still draws and gets a
    // label.
    val look = looks[uri] ?: PhotoLook()
    // The spoken click label is one-based, so index 0 announces "Edit photo 1"; tapping is off
    // while enabled is false.
    Box(
        Modifier.size(96.dp, 120.dp).clip(RoundedCornerShape(14.dp))
            .clickable(
                enabled = enabled,
                onClickLabel = tr("Edit photo {0}", index + 1),
                role = Role.Button,
                onClick = { edit(uri) }
            ),
        contentAlignment = Alignment.TopStart
    ) {
        // The composite is sized to the clipped Box, so the rounded corners crop the photo too.
        LookedPhoto(uri, look, 320, Modifier.matchParentSize())
        // first throws when no filter in PhotoLook.FILTERS has the look's filter id, so a
        // non-original look must carry a listed id.
        val label = if (look.isOriginal) tr("Edit")
            else "✦ " + tr(PhotoLook.FILTERS.first { it.id == look.filter }.name)
        // Modifier order matters here: the first padding sets the gap from the tile edge, and the
        // padding after background sets the space inside the pill.
        Text(
            label,
            Modifier.align(Alignment.BottomStart).padding(6.dp).clip(RoundedCornerShape(50))
                .background(Color.Black.copy(alpha = 0.55f)).padding(horizontal = 8.dp, vertical = 3.dp),
            color = Color.White,
            style = MaterialTheme.typography.labelSmall
        )
    }
}
