package app.momentum.spaces.camera

import androidx.compose.runtime.MutableState
import androidx.compose.ui.geometry.Offset
import kotlinx.coroutines.delay

/** Clears the tap focus point after a short delay. */
internal suspend fun clearViewfinderFocusAfterDelay(focusAt: MutableState<Offset?>) {
    // The 1.2-second timer only starts while a focus point is showing.
    if (focusAt.value != null) {
        delay(1_200)
        focusAt.value = null
    }
}
