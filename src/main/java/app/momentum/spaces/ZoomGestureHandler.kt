/*
 * Switches the video between fill and original scaling with a two-finger pinch in fullscreen. Each
 * gesture starts at a factor of 1 and multiplies in every event's zoom while two or more pointers
 * are down. Going above 1.15 turns fill on, and going below 0.87 turns it off, each time posting a
 * translated label to skipped.
 */
package app.momentum.spaces

import androidx.compose.foundation.gestures.awaitEachGesture
import androidx.compose.foundation.gestures.awaitFirstDown
import androidx.compose.foundation.gestures.calculateZoom
import androidx.compose.runtime.MutableState
import androidx.compose.ui.input.pointer.PointerInputEventHandler
import androidx.compose.ui.input.pointer.PointerInputScope
import app.momentum.design.tr

private class ZoomGestureHandler(
    private val full: Boolean,
    private val pip: Boolean,
    private val locked: MutableState<Boolean>,
    private val fill: MutableState<Boolean>,
    private val skipped: MutableState<String>
) : PointerInputEventHandler {
    override suspend fun PointerInputScope.invoke() {
        // locked is read once when the handler starts, not once per gesture.
        if (!full || locked.value || pip) return
        awaitEachGesture {
            awaitFirstDown(requireUnconsumed = false)
            var zoom = 1f
            while (true) {
                val event = awaitPointerEvent()
                // The gesture ends when every finger has lifted, and the next one starts again at
                // zoom 1.
                if (event.changes.none { it.pressed }) break
                if (event.changes.count { it.pressed } >= 2) {
                    zoom *= event.calculateZoom()
                    // The pinch changes are consumed so that other pointer handlers do not act on
                    // them.
                    event.changes.forEach { it.consume() }
                    if (zoom > 1.15f && !fill.value) {
                        fill.value = true
                        skipped.value = tr("Zoomed to fill")
                    } else if (zoom < .87f && fill.value) {
                        fill.value = false
                        skipped.value = tr("Original")
                    }
                }
            }
        }
    }
}
