package app.momentum.spaces

import androidx.compose.foundation.gestures.detectTapGestures
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.input.pointer.PointerInputEventHandler
import androidx.compose.ui.input.pointer.PointerInputScope
import androidx.media3.exoplayer.ExoPlayer

/** Tap handling of the video surface: tap toggles playback, long press and press drive the hold speed. */
internal class VideoSurfaceTapHandler(
  private val onDoubleTap: ((Offset) -> Unit)?,
  private val latestDoubleTap: State<((Offset) -> Unit)?>,
  private val hold: HoldSpeed,
  private val player: ExoPlayer,
  private val failed: MutableState<Boolean>,
  private val playing: MutableState<Boolean>,
) : PointerInputEventHandler {
  override suspend fun PointerInputScope.invoke() {
    // With no double-tap handler, detectTapGestures reports onTap without waiting for a possible
    // second tap. onPress runs on every press with its press scope, so hold can follow the
    // release.
    detectTapGestures(
      onTap = { flowVideoToggle(player, failed, playing) },
      // Double taps are only detected when a handler was given; the latest one is read at tap time.
      onDoubleTap = if (onDoubleTap != null) { offset -> latestDoubleTap.value?.invoke(offset) } else null,
      onLongPress = { hold.start() },
      onPress = { hold.press(this) },
    )
  }
}
