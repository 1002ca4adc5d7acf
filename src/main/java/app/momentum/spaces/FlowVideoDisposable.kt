/*
 * Ends a video effect when Compose disposes it: the lifecycle observer is detached from its owner
 * first, then the ExoPlayer is released and cannot be used again.
 */
package app.momentum.spaces

import androidx.compose.runtime.DisposableEffectResult
import androidx.lifecycle.LifecycleEventObserver
import androidx.lifecycle.LifecycleOwner
import androidx.media3.exoplayer.ExoPlayer

class FlowVideoDisposable(
    private val owner: LifecycleOwner,
    private val observer: LifecycleEventObserver,
    private val player: ExoPlayer,
) : DisposableEffectResult {
    override fun dispose() {
        owner.lifecycle.removeObserver(observer)
        player.release()
    }
}
