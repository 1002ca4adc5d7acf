/*
 * Compose effect cleanup that releases the composition player on dispose, skipping a null player.
 */
package app.momentum.spaces.reels

import androidx.compose.runtime.DisposableEffectResult
import androidx.media3.transformer.CompositionPlayer

internal class CompositionPlayerReleaseEffect(private val player: CompositionPlayer?) : DisposableEffectResult {
    override fun dispose() { player?.release() }
}
