/*
 * Builds a pointer-input handler that splits the tapped area into three vertical bands by fraction
 * of its width: taps in the outer bands start a forward or backward turn through go, passing the
 * tap's y, and taps in the middle band flip the chrome visibility.
 */
package app.momentum.spaces

import androidx.compose.animation.core.Animatable
import androidx.compose.animation.core.AnimationVector2D
import androidx.compose.foundation.gestures.detectTapGestures
import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableState
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.geometry.Rect
import androidx.compose.ui.input.pointer.PointerInputEventHandler
import kotlinx.coroutines.CoroutineScope

/**
 * Tap-to-turn: the right edge goes forward, the left edge goes back, and the middle toggles the
 * chrome.
 */
private fun tapHandler(
    turning: Rect,
    spread: Int,
    spreads: Int,
    scope: CoroutineScope,
    turn: MutableState<Turn?>,
    touch: Animatable<Offset, AnimationVector2D>,
    spineX: Float,
    n: Int,
    twoUp: Boolean,
    page: MutableIntState,
    chrome: MutableState<Boolean>,
): PointerInputEventHandler = PointerInputEventHandler {
    detectTapGestures { o ->
        when {
            // With a width of 1000, x above 720 turns forward and x below 280 turns back.
            o.x > size.width * 0.72f ->
                go(turning, spread, spreads, scope, turn, touch, spineX, n, twoUp, page, true, o.y)
            o.x < size.width * 0.28f ->
                go(turning, spread, spreads, scope, turn, touch, spineX, n, twoUp, page, false, o.y)
            else -> chrome.value = !chrome.value
        }
    }
}
