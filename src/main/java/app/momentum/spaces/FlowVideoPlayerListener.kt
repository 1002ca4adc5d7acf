/*
 * Mirrors ExoPlayer events for one media item into Compose state and the view model: video size,
 * buffering and failure flags, and whether the item has audio. The failure flag is set on any
 * player error and cleared only when playback reaches ready. An HTTP 401 response also ends the
 * session.
 */
package app.momentum.spaces

import androidx.compose.runtime.MutableState
import androidx.media3.common.C
import androidx.media3.common.PlaybackException
import androidx.media3.common.Player
import androidx.media3.common.Tracks
import androidx.media3.common.VideoSize
import androidx.media3.datasource.HttpDataSource

import app.momentum.account.Media

class FlowVideoPlayerListener(
    private val size: MutableState<VideoSize>,
    private val vm: SocialViewModel,
    private val media: Media,
    private val buffering: MutableState<Boolean>,
    private val failed: MutableState<Boolean>,
) : Player.Listener {
    override fun onVideoSizeChanged(videoSize: VideoSize) {
        size.value = videoSize
    }

    override fun onTracksChanged(tracks: Tracks) {
        // An empty track set is skipped, so a track reset never marks the item as silent.
        if (!tracks.isEmpty) vm.mediaHasAudio[media.id] = tracks.containsType(C.TRACK_TYPE_AUDIO)
    }

    override fun onPlaybackStateChanged(state: Int) {
        buffering.value = state == Player.STATE_BUFFERING
        if (state == Player.STATE_READY) failed.value = false
    }

    override fun onPlayerError(error: PlaybackException) {
        failed.value = true
        buffering.value = false
        val http = error.cause as? HttpDataSource.InvalidResponseCodeException
        if (http?.responseCode == 401) vm.sessionEnded()
    }
}
