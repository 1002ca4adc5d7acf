package app.momentum.spaces

import androidx.compose.foundation.gestures.detectTapGestures
import androidx.compose.runtime.MutableState
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.input.pointer.PointerInputEventHandler
import androidx.compose.ui.input.pointer.PointerInputScope

// Double-tap in the photo viewer toggles between 1x and 2.5x zoom and
// clears the pan.
internal class PhotoTapHandler(
    private val scale: MutableState<Float>,
    private val offset: MutableState<Offset>,
) : PointerInputEventHandler {
    override suspend fun PointerInputScope.invoke() {
        // Any scale above 1x, including pinch levels like 4x, returns to 1x; only exactly 1x goes
        // to 2.5x.
        detectTapGestures(onDoubleTap = {
            scale.value = if (scale.value > 1f) 1f else 2.5f
            offset.value = Offset.Zero
        })
    }
}
