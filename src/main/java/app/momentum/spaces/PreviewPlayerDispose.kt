/*
 * Releases the given ExoPlayer when the Compose effect that holds it is disposed.
 */
package app.momentum.spaces

import androidx.compose.runtime.DisposableEffectResult
import androidx.media3.exoplayer.ExoPlayer

internal class PreviewPlayerDispose(private val player: ExoPlayer) : DisposableEffectResult {

  override fun dispose() {
    player.release()
  }
}
