/*
 * Entry point for pointer input on the Spaces grid. The handler holds only references to state
 * owned elsewhere: tiles, delegates and animatables are passed on unchanged, and current stays the
 * value given at construction. Each run of invoke recomputes the pixel distances before starting
 * the gesture loop.
 */
package app.momentum.spaces

import androidx.compose.animation.core.Animatable
import androidx.compose.animation.core.AnimationVector2D
import androidx.compose.animation.core.FiniteAnimationSpec
import androidx.compose.foundation.ScrollState
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.geometry.Rect
import androidx.compose.ui.geometry.Size
import androidx.compose.ui.hapticfeedback.HapticFeedback
import androidx.compose.ui.input.pointer.PointerInputEventHandler
import androidx.compose.ui.input.pointer.PointerInputScope
import androidx.compose.ui.layout.LayoutCoordinates
import androidx.compose.ui.unit.dp
import kotlinx.coroutines.coroutineScope

/**
 * Pointer handler for the Spaces grid: converts the gap, edge and scroll step distances to
 * pixels and runs the gesture loop in its own coroutine scope.
 */
internal class LiquidSpacesGridPointerHandler(
    private val tiles: HashMap<String, LayoutCoordinates>,
    private val haptic: HapticFeedback,
    private val gridDelegate: MutableState<LayoutCoordinates?>,
    private val latestHapticsDelegate: State<Boolean>,
    private val centre: Animatable<Offset, AnimationVector2D>,
    private val settle: FiniteAnimationSpec<Offset>,
    private val blobSize: Animatable<Size, AnimationVector2D>,
    private val latestChooseDelegate: State<(String) -> Unit>,
    private val draggingDelegate: MutableState<Boolean>,
    private val hotDelegate: MutableState<String>,
    private val follow: FiniteAnimationSpec<Offset>,
    private val viewport: () -> Rect?,
    private val scroll: ScrollState,
    private val current: String,
) : PointerInputEventHandler {
    override suspend fun PointerInputScope.invoke() {
        // Captured now because inside coroutineScope this refers to the new CoroutineScope, not
        // the PointerInputScope.
        val pointerInput = this
        // toPx uses the PointerInputScope's density; at density 2.0 gap is 16px, edge 144px and
        // maxStep 36px.
        val gap = 8.dp.toPx()
        val edge = 72.dp.toPx()
        val maxStep = 18.dp.toPx()
        // Coroutines launched on this child scope are cancelled along with it, and invoke does not
        // return until they have all finished.
        coroutineScope {
            liquidSpacesGridGestures(
                pointerInput,
                tiles,
                haptic,
                this,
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
}
