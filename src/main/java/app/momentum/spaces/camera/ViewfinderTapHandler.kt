/*
 * Builds a tap handler that, while a camera is bound, starts focus and metering at the tapped
 * preview point and records that point for an on-screen marker.
 */
package app.momentum.spaces.camera

import androidx.camera.core.FocusMeteringAction
import androidx.camera.view.PreviewView
import androidx.compose.foundation.gestures.detectTapGestures
import androidx.compose.runtime.MutableState
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.input.pointer.PointerInputEventHandler
import java.util.concurrent.TimeUnit

internal fun viewfinderTapHandler(
    previewView: PreviewView,
    bound: MutableState<Bound?>,
    focusAt: MutableState<Offset?>,
): PointerInputEventHandler = PointerInputEventHandler {
    detectTapGestures { tap ->
        bound.value?.camera?.let { camera ->
            val point = previewView.meteringPointFactory.createPoint(tap.x, tap.y)
            // Only a synchronous throw from the focus request is swallowed here; the marker below
            // is set either way.
            runCatching {
                camera.cameraControl.startFocusAndMetering(
                    FocusMeteringAction.Builder(point).setAutoCancelDuration(4, TimeUnit.SECONDS).build(),
                )
            }
            // Stored in view pixels; clearViewfinderFocusAfterDelay can clear it again.
            focusAt.value = tap
        }
    }
}
