package app.momentum.spaces

import androidx.compose.runtime.DisposableEffectResult
import androidx.lifecycle.LifecycleEventObserver
import androidx.lifecycle.LifecycleOwner
import androidx.media3.exoplayer.ExoPlayer

/** Detaches the lifecycle observer, saves the playback position if known and releases the player. */
class VideoSurfaceDisposable(
  private val owner: LifecycleOwner,
  private val observer: LifecycleEventObserver,
  private val controlsFor: String?,
  private val player: ExoPlayer,
  private val vm: WatchViewModel,
) : DisposableEffectResult {
  override fun dispose() {
    // The observer is removed first so no lifecycle event reaches the player after release().
    owner.lifecycle.removeObserver(observer)
    // Position and duration are read before release(); a null controlsFor skips saving.
    controlsFor?.let { vm.savePosition(it, player.currentPosition, player.duration) }
    player.release()
  }
}
