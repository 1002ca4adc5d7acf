/*
 * Compose effect cleanup that releases the ExoPlayer when the effect is disposed.
 */
package app.momentum.spaces.reels

import androidx.compose.runtime.DisposableEffectResult
import androidx.media3.exoplayer.ExoPlayer

private class PlayerReleaseEffect(private val player: ExoPlayer) : DisposableEffectResult {
    override fun dispose() = player.release()
}
