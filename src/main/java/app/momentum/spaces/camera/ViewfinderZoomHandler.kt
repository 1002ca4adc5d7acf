/*
 * Builds a pinch handler that scales the bound camera's zoom ratio, keeping a shared copy within
 * the lens limits.
 */
package app.momentum.spaces.camera

import androidx.compose.foundation.gestures.detectTransformGestures
import androidx.compose.runtime.MutableFloatState
import androidx.compose.runtime.MutableState
import androidx.compose.ui.input.pointer.PointerInputEventHandler

internal fun viewfinderZoomHandler(bound: MutableState<Bound?>, zoom: MutableFloatState): PointerInputEventHandler = PointerInputEventHandler {
    detectTransformGestures { _, _, zoomChange, _ ->
        bound.value?.camera?.let { camera ->
            val range = camera.cameraInfo.zoomState.value ?: return@detectTransformGestures
            // The ratio grows from the stored value, not the camera's, then is clamped: at 2.0
            // with a range of 1.0 to 8.0, a 0.4 pinch gives 0.8, stored as 1.0.
            zoom.floatValue = (zoom.floatValue * zoomChange).coerceIn(range.minZoomRatio, range.maxZoomRatio)
            camera.cameraControl.setZoomRatio(zoom.floatValue)
        }
    }
}
