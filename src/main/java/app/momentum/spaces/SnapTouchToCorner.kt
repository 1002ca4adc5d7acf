package app.momentum.spaces

import androidx.compose.animation.core.Animatable
import androidx.compose.animation.core.AnimationVector2D
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.geometry.Rect

/** Snap the touch point to [x], no further than the turn's corner. */
private suspend fun snapTouchToCorner(
    touch: Animatable<Offset, AnimationVector2D>,
    x: Float,
    tn: Turn,
    o: Offset,
    spineX: Float,
    turning: Rect,
) {
    // Any x beyond the corner's x is clamped to it; smaller values pass unchanged to constrain.
    val cx = x.coerceAtMost(tn.corner.x)
    touch.snapTo(constrain(spineX, turning, Offset(cx, o.y), tn.corner))
}
