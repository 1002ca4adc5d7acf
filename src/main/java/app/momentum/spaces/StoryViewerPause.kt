package app.momentum.spaces

import androidx.compose.runtime.MutableState

// Keeps the story paused for as long as the press is held.
internal suspend fun androidx.compose.foundation.gestures.PressGestureScope.pauseWhilePressed(
  paused: MutableState<Boolean>,
) {
  paused.value = true
  // Returns on release and on gesture cancellation alike, so the pause is lifted in both cases.
  tryAwaitRelease()
  paused.value = false
}
