package app.momentum.spaces

import androidx.compose.animation.core.Animatable
import androidx.compose.animation.core.AnimationVector2D
import androidx.compose.foundation.gestures.detectDragGestures
import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableState
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.geometry.Rect
import androidx.compose.ui.input.pointer.PointerInputChange
import androidx.compose.ui.input.pointer.PointerInputEventHandler
import androidx.compose.ui.input.pointer.PointerInputScope
import androidx.compose.ui.input.pointer.util.VelocityTracker
import app.momentum.account.PageCurl
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch
import kotlin.jvm.internal.Ref

/**
 * Drag handler for turning pages; a turn starts only on drag start and ends on drag end or cancel.
 */
private class BookReaderDragHandler(
    private val twoUp: Boolean,
    private val spineX: Float,
    private val turning: Rect,
    private val spread: Int,
    private val spreads: Int,
    private val scope: CoroutineScope,
    private val turnDelegate: MutableState<Turn?>,
    private val touch: Animatable<Offset, AnimationVector2D>,
    private val n: Int,
    private val pageDelegate: MutableIntState,
) : PointerInputEventHandler {

    override suspend fun PointerInputScope.invoke() {
        val tracker = VelocityTracker()
        // Starting x of the drag, written when a turn begins.
        val lastDx = Ref.FloatRef()
        detectDragGestures(
            onDragStart = { start ->
                handleDragStart(tracker, twoUp, spineX, turning, spread, spreads, lastDx, scope, turnDelegate, touch, start)
            },
            onDragEnd = { handleDragEnd(tracker, touch, spineX, turnDelegate, scope, n, twoUp, pageDelegate) },
            onDragCancel = { handleDragCancel(turnDelegate, scope, touch, n, twoUp, spineX, pageDelegate) },
            onDrag = { change, delta ->
                handleDrag(tracker, twoUp, turning, scope, turnDelegate, touch, spineX, change, delta)
            },
        )
    }

    private companion object {
        /**
         * Starts a turn unless one is active or there is no page to turn to.
         */
        fun handleDragStart(
            tracker: VelocityTracker,
            twoUp: Boolean,
            spineX: Float,
            turning: Rect,
            spread: Int,
            spreads: Int,
            lastDx: Ref.FloatRef,
            scope: CoroutineScope,
            turnState: MutableState<Turn?>,
            touch: Animatable<Offset, AnimationVector2D>,
            start: Offset,
        ) {
            // Reset even when no turn starts, so release velocity never mixes in points from an
            // earlier drag.
            tracker.resetTracking()
            // An unfinished turn blocks a new one until it is finished.
            if (turnState.value != null) return
            // True (a forward turn) when the press lands right of the spine in two-up mode, or
            // right of the page centre otherwise.
            val dx = start.x > if (twoUp) spineX else turning.center.x
            // A backward turn leaves from the previous spread, e.g. spread 3 gives from 2.
            val from = if (dx) spread else spread - 1
            // Both from and from + 1 must exist, e.g. with 5 spreads no forward turn starts on
            // spread 4, and none backward on spread 0.
            if (from < 0 || from + 1 >= spreads) return
            val corner = cornerFor(turning, start.y)
            lastDx.element = start.x
            // Set before the launch so drags arriving meanwhile see the active turn.
            turnState.value = Turn(from, corner, dx)
            // Snap first so the animation starts from the finger, not the last position.
            scope.launch { touch.snapTo(Offset(start.x, start.y)); animateRelease(touch, dx, start, corner, twoUp, turning, spineX) }
        }

        fun handleDragEnd(
            tracker: VelocityTracker,
            touch: Animatable<Offset, AnimationVector2D>,
            spineX: Float,
            turnState: MutableState<Turn?>,
            scope: CoroutineScope,
            n: Int,
            twoUp: Boolean,
            pageState: MutableIntState,
        ) {
            val active = turnState.value ?: return
            val velocity = tracker.calculateVelocity().x
            val p = PageCurl.progress(active.corner, PageCurl.Pt(touch.value.x, touch.value.y), spineX)
            // Forward commits past 20% progress or on a leftward fling faster than 600 px/s;
            // backward commits below 80% or on a rightward fling above 600.
            val commit = if (active.forward) p > 0.20f || velocity < -600f else p < 0.80f || velocity > 600f
            finish(scope, touch, n, twoUp, spineX, pageState, turnState, active, commit)
        }

        fun handleDragCancel(
            turnState: MutableState<Turn?>,
            scope: CoroutineScope,
            touch: Animatable<Offset, AnimationVector2D>,
            n: Int,
            twoUp: Boolean,
            spineX: Float,
            pageState: MutableIntState,
        ) {
            // A cancelled gesture never commits; the turn is always finished with commit false.
            val active = turnState.value ?: return
            finish(scope, touch, n, twoUp, spineX, pageState, turnState, active, false)
        }

        fun handleDrag(
            tracker: VelocityTracker,
            twoUp: Boolean,
            turning: Rect,
            scope: CoroutineScope,
            turnDelegate: MutableState<Turn?>,
            touch: Animatable<Offset, AnimationVector2D>,
            spineX: Float,
            change: PointerInputChange,
            delta: Offset,
        ) {
            val active = turnDelegate.value ?: return
            // Consumed only while a turn is active; other drags pass through.
            change.consume()
            // Feeds the velocity read at drag end.
            tracker.addPosition(change.uptimeMillis, change.position)
            val pos = change.position
            // A backward turn on a single page follows the finger mirrored about it.
            val tx = when {
                active.forward || twoUp -> pos.x
                else -> 2f * pos.x - turning.right
            }
            // One launch per move event.
            scope.launch {
                animateDrag(touch, tx, active, pos, spineX, turning)
            }
        }
    }
}
