package app.momentum.spaces

import androidx.compose.foundation.gestures.detectTransformGestures
import androidx.compose.runtime.MutableState
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.input.pointer.PointerInputEventHandler
import androidx.compose.ui.input.pointer.PointerInputScope

// Pinch-zoom (clamped to 1x..5x) and pan for the photo viewer; the pan
// is reset whenever the photo is back at 1x.
internal class PhotoZoomPanHandler(
    private val scale: MutableState<Float>,
    private val offset: MutableState<Offset>,
) : PointerInputEventHandler {
    override suspend fun PointerInputScope.invoke() {
        // Zoom factors multiply per event: 2x then 3x gives 6x, clamped to 5x.
        detectTransformGestures { _, pan, zoom, _ ->
            scale.value = (scale.value * zoom).coerceIn(1f, 5f)
            // At 1x any pan is discarded, so the photo stays centred.
            offset.value =
                if (scale.value == 1f) Offset.Zero else offset.value + pan
        }
    }
}
