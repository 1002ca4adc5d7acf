/*
 * Cleanup returned from a disposable effect: it detaches the lifecycle observer and releases the
 * player when the effect is disposed.
 */
package app.momentum.spaces

import androidx.compose.runtime.DisposableEffectResult
import androidx.lifecycle.LifecycleEventObserver
import androidx.lifecycle.LifecycleOwner
import androidx.media3.exoplayer.ExoPlayer

internal class MediaPreviewDisposable(
    private val owner: LifecycleOwner,
    private val observer: LifecycleEventObserver,
    private val player: ExoPlayer,
) : DisposableEffectResult {
    override fun dispose() { owner.lifecycle.removeObserver(observer); player.release() }
}
