package app.momentum.spaces

import android.app.Activity
import androidx.compose.foundation.gestures.detectDragGestures
import androidx.compose.runtime.MutableState
import androidx.compose.ui.input.pointer.PointerInputEventHandler
import androidx.compose.ui.input.pointer.PointerInputScope
import androidx.media3.exoplayer.ExoPlayer
import kotlin.math.abs
import kotlin.math.max

/** Drag gestures on the player, skipped while locked or in PiP: a horizontal drag scrubs the position, a vertical drag on the left third sets the brightness and on the right third the volume, and a vertical flick in the middle third enters or leaves fullscreen or minimizes the player. Drags that start near the edges are ignored. */
internal class PlayerGestureHandler(
  private val pip: Boolean,
  private val locked: MutableState<Boolean>,
  private val player: ExoPlayer,
  private val edgeSize: Float,
  private val full: Boolean,
  private val flickSize: Float,
  private val vm: WatchViewModel,
  private val seekTo: MutableState<Long?>,
  private val touch: MutableState<Int>,
  private val level: MutableState<LevelShown?>,
  private val activity: Activity,
  private val volume: MediaVolume
) : PointerInputEventHandler {

  override suspend fun PointerInputScope.invoke() {
    val scope = this
    // Locked and PiP are read once when this block starts, not on each drag.
    if (!locked.value && !pip) {
      // Direction 0 is undecided, 1 horizontal, 2 vertical; the first drag delta fixes it.
      var direction = 0
      var region = 0
      var inEdge = false
      var startPosition = 0L
      var dragX = 0f
      var dragY = 0f
      scope.detectDragGestures(
        onDragStart = { offset ->
          direction = 0; dragX = 0f; dragY = 0f
          startPosition = player.currentPosition
          // Drags starting near the sides or the bottom (and the top in fullscreen) are ignored.
          inEdge = offset.x < edgeSize
            || offset.x > scope.size.width - edgeSize
            || full && offset.y < edgeSize * 1.5f
            || offset.y > scope.size.height - edgeSize * 2.5f
          region = when {
            offset.x < scope.size.width / 3f -> 1
            offset.x > scope.size.width * 2 / 3f -> 3
            else -> 2
          }
        },
        onDragEnd = {
          val target = seekTo.value
          if (target != null) {
            // The seek is applied only when the drag ends, and touch counts those seeks.
            player.seekTo(target)
            touch.value += 1
          }
          seekTo.value = null
          level.value = null
          if (direction == 2 && region == 2) {
            // Up past flickSize enters fullscreen; down leaves fullscreen, or minimizes when not
            // fullscreen.
            when {
              dragY < -flickSize && !full -> vm.fullscreen = true
              dragY > flickSize && full -> vm.fullscreen = false
              dragY > flickSize -> vm.minimized = true
            }
          }
        },
        onDragCancel = {
          seekTo.value = null
          level.value = null
        },
        onDrag = { change, offset ->
          if (inEdge) return@detectDragGestures
          if (direction == 0) direction = if (abs(offset.x) >= abs(offset.y)) 1 else 2
          change.consume()
          dragX += offset.x
          dragY += offset.y
          val span = max(scope.size.width, scope.size.height) * 0.8f
          if (direction == 1) {
            // Duration is negative until it is known, so it is floored at zero.
            val duration = player.duration.coerceAtLeast(0L)
            // A full-width drag covers the video's length, clamped to between 10 s and 90 s.
            val range = minOf(duration, 90_000L).coerceAtLeast(10_000L)
            // For example, a 60 s video and a half-width drag right moves 30 s forward.
            seekTo.value = (startPosition + (dragX / scope.size.width * range).toLong()).coerceIn(0L, duration)
          } else if (region == 1) {
            // A drag of span (80% of the longer side) moves brightness across its whole range, and
            // up raises it.
            val next = (WindowBrightness.get(activity) - offset.y / span).coerceIn(0.02f, 1f)
            WindowBrightness.set(activity, next)
            level.value = LevelShown(true, next)
          } else if (region == 3) {
            // Level is null only on a drag's first volume step, so begin runs once per drag.
            if (level.value == null) volume.begin()
            volume.change(-offset.y / span)
            level.value = LevelShown(false, volume.level)
          }
        }
      )
    }
  }
}
