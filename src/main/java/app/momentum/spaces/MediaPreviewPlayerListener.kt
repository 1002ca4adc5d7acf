/*
 * Mirrors ExoPlayer events into Compose state, so the preview UI recomposes on video size,
 * play/pause, duration and error changes.
 */
package app.momentum.spaces

import androidx.compose.runtime.MutableLongState
import androidx.compose.runtime.MutableState
import androidx.media3.common.PlaybackException
import androidx.media3.common.Player
import androidx.media3.common.VideoSize
import androidx.media3.exoplayer.ExoPlayer

internal class MediaPreviewPlayerListener(
    private val size: MutableState<VideoSize?>,
    private val playing: MutableState<Boolean>,
    private val player: ExoPlayer,
    private val duration: MutableLongState,
    private val failed: MutableState<Boolean>,
) : Player.Listener {
    override fun onVideoSizeChanged(videoSize: VideoSize) { size.value = videoSize }
    override fun onIsPlayingChanged(isPlaying: Boolean) { playing.value = isPlaying }
    /**
     * Duration is read once the player is ready; an unknown duration (C.TIME_UNSET, negative) is
     * clamped to 0.
     */
    override fun onPlaybackStateChanged(state: Int) { if (state == Player.STATE_READY) duration.longValue = player.duration.coerceAtLeast(0L) }
    override fun onPlayerError(error: PlaybackException) { failed.value = true }
}
