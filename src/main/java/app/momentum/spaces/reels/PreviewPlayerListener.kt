/*
 * Feeds a composition player's events into Compose state. Errors are logged, and reaching the end
 * reports not playing through the callback in latestPlaying and seeks back to the start.
 */
package app.momentum.spaces.reels

import android.util.Log
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import androidx.media3.common.PlaybackException
import androidx.media3.common.Player
import androidx.media3.transformer.CompositionPlayer

/** CompositionPlayer listener: set "failed" on errors; "shown" only once a frame rendered. */
internal class PreviewPlayerListener(
    private val failed: MutableState<Boolean>,
    private val shown: MutableState<Boolean>,
    private val player: CompositionPlayer,
    private val latestPlaying: State<(Boolean) -> Unit>,
) : Player.Listener {
    override fun onPlayerError(error: PlaybackException) {
        failed.value = true
        Log.w("ReelStudio", "preview", error)
    }

    override fun onRenderedFirstFrame() {
        shown.value = true
    }

    /**
     * The callback is read through the state, so the newest lambda runs. Only a stop at the end
     * counts, not a pause.
     */
    override fun onIsPlayingChanged(isPlaying: Boolean) {
        if (!isPlaying && player.playbackState == Player.STATE_ENDED) {
            latestPlaying.value(false)
        }
    }

    override fun onPlaybackStateChanged(state: Int) {
        if (state == Player.STATE_ENDED) {
            latestPlaying.value(false)
            player.seekTo(0)
        }
    }
}
