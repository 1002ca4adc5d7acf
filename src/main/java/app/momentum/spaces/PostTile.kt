package app.momentum.spaces

import androidx.compose.foundation.Image
import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.aspectRatio
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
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
 * A post as a square grid tile: its first picture, or a frame of its first video; a post without
 * media shows its caption. A tap runs [onTap].
 */
@Composable
fun PostTile(p: Post, social: SocialViewModel, onTap: () -> Unit) {
    val tokens = Momentum.tokens
    val first = p.media.firstOrNull()
    val px = with(LocalDensity.current) { 160.dp.roundToPx() }
    var thumb by remember(first?.id) { mutableStateOf<ImageBitmap?>(null) }
    LaunchedEffect(first?.id) {
        thumb = when {
            first == null -> null
            first.isVideo -> social.videoFrame(first, px)
            else -> social.image(first.url, first.id, px).getOrNull()
        }
    }
    Box(
        Modifier
            .fillMaxWidth()
            .aspectRatio(1f)
            .clip(RoundedCornerShape(6.dp))
            .background(tokens.raised)
            .clickable(onClickLabel = tr("Open post"), onClick = onTap),
        contentAlignment = Alignment.Center,
    ) {
        val bmp = thumb
        if (bmp != null) {
            Image(bmp, contentDescription = null, contentScale = ContentScale.Crop, modifier = Modifier.fillMaxSize())
        } else if (first == null) {
            Text(
                p.caption,
                Modifier.padding(6.dp),
                color = tokens.text,
                style = MaterialTheme.typography.bodySmall,
                maxLines = 4,
                overflow = TextOverflow.Ellipsis,
            )
        }
    }
}
