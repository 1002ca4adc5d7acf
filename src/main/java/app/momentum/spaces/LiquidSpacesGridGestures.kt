/*
 * Gives each gesture on the grid one pass of liquidSpacesGridDragLoop, passing the shared tile
 * map, animation state, callbacks and pixel distances through unchanged.
 */
package app.momentum.spaces

import androidx.compose.animation.core.Animatable
import androidx.compose.animation.core.AnimationVector2D
import androidx.compose.animation.core.FiniteAnimationSpec
import androidx.compose.foundation.ScrollState
import androidx.compose.foundation.gestures.awaitEachGesture
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.geometry.Rect
import androidx.compose.ui.geometry.Size
import androidx.compose.ui.hapticfeedback.HapticFeedback
import androidx.compose.ui.input.pointer.PointerInputScope
import androidx.compose.ui.layout.LayoutCoordinates
import kotlinx.coroutines.CoroutineScope

/**
 * Runs the drag loop for every gesture on the grid.
 */
internal suspend fun liquidSpacesGridGestures(
    pointerInput: PointerInputScope,
    tiles: HashMap<String, LayoutCoordinates>,
    haptic: HapticFeedback,
    scope: CoroutineScope,
    gridDelegate: MutableState<LayoutCoordinates?>,
    latestHapticsDelegate: State<Boolean>,
    centre: Animatable<Offset, AnimationVector2D>,
    settle: FiniteAnimationSpec<Offset>,
    blobSize: Animatable<Size, AnimationVector2D>,
    latestChooseDelegate: State<(String) -> Unit>,
    draggingDelegate: MutableState<Boolean>,
    gap: Float,
    hotDelegate: MutableState<String>,
    follow: FiniteAnimationSpec<Offset>,
    viewport: () -> Rect?,
    edge: Float,
    maxStep: Float,
    scroll: ScrollState,
    current: String,
) {
    // awaitEachGesture runs the block once per gesture and, after it returns, waits until every
    // pointer is up before starting the next, so one drag loop never spans two gestures.
    pointerInput.awaitEachGesture {
        // scope is the CoroutineScope handed in by the caller, not a receiver of the gesture
        // block, so anything launched on it belongs to that outer scope rather than to a single
        // gesture.
        liquidSpacesGridDragLoop(
            tiles,
            haptic,
            scope,
            gridDelegate,
            latestHapticsDelegate,
            centre,
            settle,
            blobSize,
            latestChooseDelegate,
            draggingDelegate,
            gap,
            hotDelegate,
            follow,
            viewport,
            edge,
            maxStep,
            scroll,
            current,
        )
    }
}
