/*
 * Keeps a running vertical drag offset in shared state while the gesture runs. When the gesture
 * ends, it either calls close or resets the offset to zero, and a cancelled gesture always resets
 * it.
 */
package app.momentum.spaces

import androidx.compose.foundation.gestures.detectVerticalDragGestures
import androidx.compose.runtime.MutableState
import androidx.compose.ui.input.pointer.PointerInputEventHandler
import androidx.compose.ui.input.pointer.PointerInputScope

internal class StoryDragHandler(
    private val close: () -> Unit,
    private val drag: MutableState<Float>,
) : PointerInputEventHandler {
    override suspend fun PointerInputScope.invoke() {
        // Deltas add up, so drags of 150 and then 100 total 250, which is above 220, and close
        // runs on release.
        detectVerticalDragGestures(
            onDragEnd = {
                // Dragged far enough down closes the viewer, otherwise snap back.
                if (drag.value > 220f) close()
                else drag.value = 0f
            },
            onDragCancel = { drag.value = 0f },
            onVerticalDrag = { _, d -> drag.value = drag.value + d }
        )
    }
}
