/*
 * Turns a vertical drag into a step between mode profiles. Drag amounts are summed into a shared
 * float state, and on release the total is compared with the threshold to call the next or
 * previous callback, read through State so the newest lambda runs.
 */
package app.momentum.spaces

import androidx.compose.foundation.gestures.detectVerticalDragGestures
import androidx.compose.runtime.MutableFloatState
import androidx.compose.runtime.State
import androidx.compose.ui.input.pointer.PointerInputEventHandler
import androidx.compose.ui.input.pointer.PointerInputScope

/** A vertical drag past the threshold steps to the next (upwards) or previous (downwards) mode profile. */
private class ModeProfileControlDrag(
    private val stepSwitching: Boolean,
    private val drag: MutableFloatState,
    private val threshold: Float,
    private val latestNext: State<() -> Unit>,
    private val latestPrevious: State<() -> Unit>,
) : PointerInputEventHandler {
    override suspend fun PointerInputScope.invoke() {
        // With step switching off, no drag detection is installed at all.
        if (!stepSwitching) return
        // Upward drags sum to negative values: with threshold 40, a total of -55 calls next, +55
        // calls previous and 20 calls neither.
        detectVerticalDragGestures(
            onDragStart = { drag.floatValue = 0f },
            onDragEnd = {
                if (drag.floatValue < -threshold) latestNext.value.invoke()
                else if (drag.floatValue > threshold) latestPrevious.value.invoke()
                drag.floatValue = 0f
            },
            onDragCancel = { drag.floatValue = 0f },
            onVerticalDrag = { change, amount ->
                change.consume()
                drag.floatValue = drag.floatValue + amount
            },
        )
    }
}
