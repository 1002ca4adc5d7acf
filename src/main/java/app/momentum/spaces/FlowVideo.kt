/*
 * Plays one post's video with ExoPlayer inside a TextureView and turns taps into playback changes.
 * FlowVideo builds a looping player per media id whose HTTP source carries the session's media
 * headers. A listener feeds size, buffering and failure back into Compose state, and a lifecycle
 * observer pauses playback when the owner pauses. The failed and playing flags are shared with
 * FlowVideoGestures, and flowVideoToggle changes them and the player together.
 */
package app.momentum.spaces

import android.view.TextureView
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.key
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberUpdatedState
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.input.pointer.pointerInput
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.semantics.contentDescription
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.viewinterop.AndroidView
import androidx.lifecycle.Lifecycle
import androidx.lifecycle.LifecycleEventObserver
import androidx.lifecycle.compose.LocalLifecycleOwner
import androidx.media3.common.MediaItem
import androidx.media3.common.Player
import androidx.media3.common.VideoSize
import androidx.media3.datasource.DefaultHttpDataSource
import androidx.media3.exoplayer.ExoPlayer
import androidx.media3.exoplayer.source.DefaultMediaSourceFactory
import app.momentum.account.Media
import app.momentum.design.tr

/** A tap on the video: a failed video is prepared again, otherwise playback pauses or resumes. */
internal fun flowVideoToggle(player: ExoPlayer, failed: MutableState<Boolean>, playing: MutableState<Boolean>) {
    // After a failure the player is prepared again and set to play; the failed flag is cleared
    // first so the error text disappears at once.
    if (failed.value) {
        failed.value = false
        player.prepare()
        playing.value = true
    } else {
        playing.value = !playing.value
    }
    // Both branches end by copying playing into the player, so the flag and playWhenReady agree
    // after every toggle.
    player.playWhenReady = playing.value
}

/**
 * A post's video, looping and playing at once, fetched with the session's media headers. A tap
 * pauses or resumes it, a long press plays it fast while held; it pauses when the screen does.
 */
@Composable
fun FlowVideo(media: Media, vm: SocialViewModel, description: String, onDoubleTap: ((Offset) -> Unit)? = null) {
    val context = LocalContext.current
    val owner = LocalLifecycleOwner.current
    // All per-video state is keyed on the media id, so a different video starts fresh: unknown
    // size, buffering, not failed, playing.
    val size = remember(media.id) { mutableStateOf(VideoSize.UNKNOWN) }
    val buffering = remember(media.id) { mutableStateOf(true) }
    val failed = remember(media.id) { mutableStateOf(false) }
    val playing = remember(media.id) { mutableStateOf(true) }
    // Cross-protocol redirects are refused, so a redirect cannot switch between http and https.
    // Without a token no headers are sent. The URL is origin plus media.url joined as plain
    // strings.
    val player = remember(media.id) {
        val source = DefaultHttpDataSource.Factory()
            .setAllowCrossProtocolRedirects(false)
            .setDefaultRequestProperties(vm.token?.let { vm.core.mediaHeaders(it) } ?: emptyMap())
        ExoPlayer.Builder(context)
            .setMediaSourceFactory(DefaultMediaSourceFactory(source))
            .build()
            .apply {
                setMediaItem(MediaItem.fromUri(vm.core.origin + media.url))
                // REPEAT_MODE_ONE loops the single item without end.
                repeatMode = Player.REPEAT_MODE_ONE
                playWhenReady = true
                prepare()
            }
    }
    // Listener and lifecycle observer attach once per player; the cleanup comes from
    // FlowVideoDisposable.
    DisposableEffect(player) {
        player.addListener(FlowVideoPlayerListener(size, vm, media, buffering, failed))
        val observer = LifecycleEventObserver { _, event ->
            if (event == Lifecycle.Event.ON_PAUSE) {
                // Only ON_PAUSE is handled; nothing resumes on ON_RESUME, so the video stays
                // paused until the user taps it.
                player.playWhenReady = false
                playing.value = false
            }
        }
        owner.lifecycle.addObserver(observer)
        FlowVideoDisposable(owner, observer, player)
    }
    val hold = remember(player) { HoldSpeed({ player }, { 1f }, {}) }
    // The gesture handler reads the newest double-tap callback through this state; its keys track
    // only whether a callback exists, so a new lambda does not restart gestures.
    val latestDoubleTap = rememberUpdatedState(onDoubleTap)
    Box(
        Modifier
            .fillMaxSize()
            .semantics { contentDescription = description }
            .pointerInput(player, onDoubleTap != null, FlowVideoGestures(onDoubleTap, latestDoubleTap, hold, player, failed, playing)),
        contentAlignment = Alignment.Center,
    ) {
        // Keying on the player builds a new TextureView for a new player, so each player gets its
        // own surface.
        key(player) {
            AndroidView(
                factory = { ctx -> TextureView(ctx).also { player.setVideoTextureView(it) } },
                modifier = Modifier.fillMaxSize(),
            )
        }
        // A failure message takes precedence over the buffering spinner.
        if (failed.value) {
            Text(tr("Couldn't play this video. Tap to try again."), color = Color.White)
        } else if (buffering.value) {
            CircularProgressIndicator(color = Color.White)
        }
    }
}
