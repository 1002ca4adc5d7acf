/*
 * Pointer handler that adds each horizontal drag step to the shared offset dx. When the finger
 * lifts, it either closes the player through the view model or resets the offset to zero.
 */
package app.momentum.spaces

import androidx.compose.foundation.gestures.detectHorizontalDragGestures
import androidx.compose.runtime.MutableFloatState
import androidx.compose.ui.input.pointer.PointerInputEventHandler
import androidx.compose.ui.input.pointer.PointerInputScope
import kotlin.math.abs

internal class WatchMiniPlayerDrag(
    private val gone: Float,
    private val vm: WatchViewModel,
    private val dx: MutableFloatState
) : PointerInputEventHandler {
    // Swiping past [gone] closes the player; a shorter swipe snaps back.
    override suspend fun PointerInputScope.invoke() {
        // Each step is consumed, so other handlers see it as already used. A cancelled drag resets
        // dx, just as a short swipe does.
        detectHorizontalDragGestures(
            onDragEnd = {
                if (abs(dx.floatValue) > gone) {
                    // dx is not reset on this path.
                    vm.closePlayer()
                } else {
                    dx.floatValue = 0f
                }
            },
            onDragCancel = {
                dx.floatValue = 0f
            },
            onHorizontalDrag = { change, amount ->
                change.consume()
                dx.floatValue = dx.floatValue + amount
            }
        )
    }
}
