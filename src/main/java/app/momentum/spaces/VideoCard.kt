package app.momentum.spaces

import android.view.TextureView
import androidx.compose.foundation.Image
import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.aspectRatio
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.produceState
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.ImageBitmap
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.compose.ui.viewinterop.AndroidView
import androidx.media3.common.MediaItem
import androidx.media3.common.Player
import androidx.media3.datasource.DefaultHttpDataSource
import androidx.media3.exoplayer.ExoPlayer
import androidx.media3.exoplayer.source.DefaultMediaSourceFactory
import app.momentum.account.WatchVideo
import app.momentum.design.Momentum

/**
 * One video in a Watch list: a 16:9 thumbnail with its length, the title, and channel and views.
 * While [previewing] (and previews are on) the thumbnail gives way to a muted looping preview.
 * Tapping the card plays the video.
 */
@Composable
fun VideoCard(video: WatchVideo, vm: WatchViewModel, previewing: Boolean = false) {
    val tokens = Momentum.tokens
    Column(
        Modifier.fillMaxWidth().clip(RoundedCornerShape(16.dp))
            .clickable(onClickLabel = "Play ${video.title}") { vm.play(video) }
            .padding(bottom = 8.dp),
    ) {
        Box(Modifier.fillMaxWidth().aspectRatio(16f / 9f).clip(RoundedCornerShape(16.dp))) {
            Thumbnail(video, vm, Modifier.fillMaxSize(), true)
            if (previewing && vm.previewsOn()) CardPreview(video, vm, Modifier.fillMaxSize())
        }
        Row(Modifier.padding(horizontal = 4.dp, vertical = 8.dp)) {
            Column(Modifier.weight(1f)) {
                Text(video.title, color = tokens.text, style = MaterialTheme.typography.titleSmall, maxLines = 2, overflow = TextOverflow.Ellipsis)
                Text("${video.channel.name} · ${views(video.views)}", color = tokens.muted, style = MaterialTheme.typography.bodySmall, maxLines = 1, overflow = TextOverflow.Ellipsis)
            }
        }
    }
}

/**
 * A video's thumbnail filling [modifier], fetched once through [model]'s cache; a raised surface
 * stands in while it loads. With [showDuration] the video's length sits in the bottom corner.
 */
@Composable
fun Thumbnail(video: WatchVideo, model: WatchViewModel, modifier: Modifier, showDuration: Boolean) {
    val tokens = Momentum.tokens
    val image by produceState<ImageBitmap?>(null, video.id) { value = model.thumbnail(video, 640) }
    Box(modifier.background(tokens.raised)) {
        image?.let { Image(it, contentDescription = null, contentScale = ContentScale.Crop, modifier = Modifier.fillMaxSize()) }
        if (showDuration && video.duration > 0) {
            val s = video.duration.toLong()
            Text(
                if (s >= 3600) "%d:%02d:%02d".format(s / 3600, s / 60 % 60, s % 60) else "%d:%02d".format(s / 60, s % 60),
                color = Color.White, style = MaterialTheme.typography.labelSmall,
                modifier = Modifier.align(Alignment.BottomEnd).padding(6.dp)
                    .background(Color.Black.copy(alpha = 0.7f), RoundedCornerShape(4.dp))
                    .padding(horizontal = 4.dp, vertical = 1.dp),
            )
        }
    }
}

/** A view count in words: 1 gives "1 view", 1500 gives "1.5K views", 2300000 gives "2.3M views". */
internal fun views(n: Int): String = when {
    n >= 1_000_000 -> "%.1fM views".format(n / 1_000_000f).replace(".0M", "M")
    n >= 1_000 -> "%.1fK views".format(n / 1_000f).replace(".0K", "K")
    n == 1 -> "1 view"
    else -> "$n views"
}

/** Tapping a short on the shelf opens the Shorts player at that short. */
internal typealias ShortsPlayAction = ShortOpener

/** A muted (unless unmuted in Watch), looping preview of [video], released when it leaves. */
@Composable
private fun CardPreview(video: WatchVideo, vm: WatchViewModel, modifier: Modifier) {
    val context = LocalContext.current
    val bearer = vm.token ?: return
    val player = remember(video.id, bearer) {
        val source = DefaultHttpDataSource.Factory()
            .setAllowCrossProtocolRedirects(false)
            .setDefaultRequestProperties(mapOf("Authorization" to "Bearer $bearer", "X-Momentum-Interface" to "spaces"))
        ExoPlayer.Builder(context).setMediaSourceFactory(DefaultMediaSourceFactory(source)).build().apply {
            setMediaItem(MediaItem.fromUri(BuildConfig.WATCH_ORIGIN + video.mediaPath))
            repeatMode = Player.REPEAT_MODE_ONE
            playWhenReady = true
            prepare()
        }
    }
    player.volume = if (vm.previewMuted) 0f else 1f
    DisposableEffect(player) { onDispose { player.release() } }
    AndroidView(factory = { TextureView(it).also(player::setVideoTextureView) }, modifier = modifier)
}
