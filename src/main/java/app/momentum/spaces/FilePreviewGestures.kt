/*
 * Pinch-zoom, pan and double-tap handling for a previewed image; both detectors write the same
 * scale and offset states, which the caller shares between them.
 */
package app.momentum.spaces

import androidx.compose.foundation.gestures.detectTapGestures
import androidx.compose.foundation.gestures.detectTransformGestures
import androidx.compose.runtime.MutableFloatState
import androidx.compose.runtime.MutableState
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.input.pointer.PointerInputScope

internal suspend fun PointerInputScope.detectImageTransform(
    w: Float,
    h: Float,
    scale: MutableFloatState,
    offset: MutableState<Offset>,
) = detectTransformGestures { _, pan, zoom, _ ->
    scale.floatValue = (scale.floatValue * zoom).coerceIn(1f, 6f)
    // Keep the panned image within its scaled bounds
    val mx = w * (scale.floatValue - 1f) / 2f
    // Example: a 400-wide image at scale 2 gives mx = 200, so the horizontal offset stays within
    // ±200; at scale 1 both bounds are zero.
    val my = h * (scale.floatValue - 1f) / 2f
    offset.value =
        if (scale.floatValue == 1f) Offset.Zero
        else Offset(
            (offset.value.x + pan.x).coerceIn(-mx, mx),
            (offset.value.y + pan.y).coerceIn(-my, my),
        )
}

/**
 * A double tap toggles between fit (1) and 2.5x zoom, recentring either way.
 */
internal suspend fun PointerInputScope.detectImageTap(
    scale: MutableFloatState,
    offset: MutableState<Offset>,
) = detectTapGestures(onDoubleTap = {
    scale.floatValue = if (scale.floatValue > 1f) 1f else 2.5f
    offset.value = Offset.Zero
})
