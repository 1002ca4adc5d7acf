package app.momentum.spaces

import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.Image
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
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
import androidx.compose.ui.graphics.ImageBitmap
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.platform.LocalDensity
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import app.momentum.account.Post
import app.momentum.design.Momentum
import app.momentum.design.tr

/**
 * One row in a reel list: a thumbnail from the post's first video, the post's name, an
 * "Original" tag when [isOriginal] is set, and the caption. Clicking calls [onOpen].
 */
@Composable
private fun ReelRow(
    post: Post,
    model: SocialViewModel,
    isOriginal: Boolean,
    onOpen: () -> Unit,
) {
    val tokens = Momentum.tokens
    val density = LocalDensity.current
    // 72 dp rounded to whole pixels for the current density, for example 144 px at a density of
    // 2.0. This is the size passed to videoFrame, not the box size.
    val thumbPx = with(density) { 72.dp.roundToPx() }
    // A frame of the post's first video as a thumbnail, fetched again when the post changes.
    var frame by remember(post.id) { mutableStateOf<ImageBitmap?>(null) }
    LaunchedEffect(post.id) {
        // Only the first video counts, and images are skipped. A post with no video leaves frame
        // null.
        val video = post.media.firstOrNull { it.isVideo }
        if (video != null) frame = model.videoFrame(video, thumbPx)
    }
    Row(
        modifier = Modifier
            .fillMaxWidth()
            .clip(RoundedCornerShape(14.dp))
            .clickable(onClickLabel = tr("Open reel"), onClick = onOpen)
            .padding(vertical = 4.dp),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        Box(
            modifier = Modifier
                .size(56.dp, 84.dp)
                .clip(RoundedCornerShape(10.dp))
                .background(tokens.raised),
        ) {
            // While frame is null, either still loading or with no video, only the raised
            // background fills the 56 by 84 box.
            frame?.let { bmp ->
                Image(
                    bitmap = bmp,
                    contentDescription = null,
                    contentScale = ContentScale.Crop,
                    modifier = Modifier.size(56.dp, 84.dp),
                )
            }
        }
        Spacer(Modifier.width(12.dp))
        // Weight makes the text take only the width left after the thumbnail and spacer, so long
        // names and captions cannot push the row wider.
        Column(modifier = Modifier.weight(1f)) {
            Text(post.name, color = tokens.text, style = MaterialTheme.typography.titleSmall)
            if (isOriginal) {
                Text(tr("Original"), color = tokens.cyan, style = MaterialTheme.typography.labelMedium)
            }
            // A blank caption adds no empty line under the name.
            if (post.caption.isNotBlank()) {
                Text(
                    post.caption,
                    color = tokens.muted,
                    style = MaterialTheme.typography.bodySmall,
                    maxLines = 2,
                    overflow = TextOverflow.Ellipsis,
                )
            }
        }
    }
}
