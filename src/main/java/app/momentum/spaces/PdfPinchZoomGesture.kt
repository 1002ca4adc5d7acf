/*
 * Handles one pinch from first touch until every pointer lifts, multiplying the shared page scale
 * by each event's zoom factor.
 */
package app.momentum.spaces

import androidx.compose.foundation.gestures.awaitFirstDown
import androidx.compose.foundation.gestures.calculateZoom
import androidx.compose.runtime.MutableFloatState
import androidx.compose.ui.input.pointer.AwaitPointerEventScope
import androidx.compose.ui.input.pointer.PointerEventPass

/** Pinch-to-zoom: scales [scale] within 1..5 while two or more pointers are pressed. */
internal suspend fun AwaitPointerEventScope.pinchZoomGesture(scale: MutableFloatState) {
    // Because requireUnconsumed is false, the gesture starts even if another handler already
    // consumed the down.
    awaitFirstDown(requireUnconsumed = false)
    while (true) {
        // The Initial pass reaches this handler before its descendants, so they see two-finger
        // changes already consumed.
        val event = awaitPointerEvent(PointerEventPass.Initial)
        if (event.changes.count { it.pressed } >= 2) {
            val zoom = event.calculateZoom()
            // For example, a scale of 4.0 with a zoom of 1.5 gives 6.0, which is coerced to 5.
            if (zoom != 1f) setPdfPagesScale(scale, (getPdfPagesScale(scale) * zoom).coerceIn(1f, 5f))
            event.changes.forEach { it.consume() }
        }
        // A single pressed pointer keeps the loop running but skips zooming.
        if (event.changes.none { it.pressed }) return
    }
}
