package app.momentum.spaces

import androidx.compose.animation.core.Animatable
import androidx.compose.animation.core.AnimationVector2D
import androidx.compose.animation.core.FiniteAnimationSpec
import androidx.compose.foundation.ScrollState
import androidx.compose.foundation.gestures.awaitFirstDown
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.geometry.Rect
import androidx.compose.ui.geometry.Size
import androidx.compose.ui.hapticfeedback.HapticFeedback
import androidx.compose.ui.hapticfeedback.HapticFeedbackType
import androidx.compose.ui.input.pointer.AwaitPointerEventScope
import androidx.compose.ui.layout.LayoutCoordinates
import androidx.compose.ui.unit.dp
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch
import kotlin.math.abs

/**
 * The grid's tap and drag gesture, run as one awaitPointerEventScope block.
 */
internal suspend fun AwaitPointerEventScope.dragGesture(
    tiles: HashMap<String, LayoutCoordinates>,
    haptic: HapticFeedback,
    scope: CoroutineScope,
    gridCoords: MutableState<LayoutCoordinates?>,
    haptics: State<Boolean>,
    centre: Animatable<Offset, AnimationVector2D>,
    follow: FiniteAnimationSpec<Offset>,
    blobSize: Animatable<Size, AnimationVector2D>,
    chooseState: State<(String) -> Unit>,
    dragging: MutableState<Boolean>,
    gap: Float,
    hotId: MutableState<String?>,
    settle: FiniteAnimationSpec<Offset>,
    viewport: () -> Rect,
    edge: Float,
    step: Float,
    scroll: ScrollState,
    currentId: String,
) {
    // requireUnconsumed = false lets the press start here even when a child has already consumed
    // the down.
    val down = awaitFirstDown(requireUnconsumed = false)
    // Grid coordinates at the moment of the press; the drag's starting window position comes from them.
    val originWindow = gridCoords.value ?: return
    val slop = viewConfiguration.touchSlop
    var event = awaitPointerEvent()
    while (true) {
        // If the press's pointer is missing from an event, the gesture is abandoned with no drag
        // and no tap.
        val c = event.changes.firstOrNull { it.id == down.id } ?: return
        if (!c.pressed) {
            // A lift that someone else consumed is theirs, so it is not treated as a tap.
            if (c.isConsumed) return
            // Finger lifted without travelling: a tap -- handled below, outside this loop.
            break
        }
        // Another handler, such as a scroll, has claimed the pointer mid-press, so back out.
        if (c.isConsumed) return
        val delta = c.position - down.position
        val heldLongEnough = (c.uptimeMillis - down.uptimeMillis) >= 140L
        // Vertical-dominant motion before the hold threshold is not ours: give up the gesture.
        if (abs(delta.y) > slop && abs(delta.y) > abs(delta.x) && !heldLongEnough) return
        // Horizontal travel past the slop, or a long enough hold, starts the drag.
        val enoughTravel = abs(delta.x) > slop || heldLongEnough
        if (enoughTravel) {
            // Consuming here stops parent handlers from also reacting to this travel.
            c.consume()
            var pos = originWindow.localToWindow(down.position)
            dragging.value = true
            updateDrag(pos, haptic, scope, gridCoords, this, tiles, gap, hotId, haptics, centre, follow, blobSize)
            // Auto-scroll reads pos through a lambda, so it sees every later move of the finger.
            val autoJob = scope.launch {
                autoScroll(viewport, { pos }, edge, step, scroll, haptic, scope, gridCoords, this@dragGesture, tiles, gap, hotId, haptics, centre, follow, blobSize)
            }
            event = awaitPointerEvent()
            while (true) {
                val cc = event.changes.firstOrNull { it.id == down.id }
                // A vanished or foreign-consumed pointer ends the drag as cancelled, so nothing is
                // chosen.
                val cancelled = cc == null || cc.isConsumed
                if (cc != null) cc.consume()
                if (cc == null || !cc.pressed) {
                    // Auto-scroll stops before the state is reset, so it cannot move the blob
                    // after release.
                    autoJob.cancel()
                    dragging.value = false
                    // Read the hovered tile before clearing it; a cancelled drag picks nothing and
                    // the blob settles back on currentId.
                    val target = if (cancelled) null else hotId.value
                    hotId.value = null
                    if (target != null) {
                        if (haptics.value) haptic.performHapticFeedback(HapticFeedbackType.Confirm)
                        scope.launch { releaseTile(target, tiles, gridCoords, centre, settle, blobSize, chooseState) }
                    } else {
                        scope.launch { releaseNoTile(currentId, tiles, gridCoords, centre, settle, blobSize) }
                    }
                    break
                }
                // Uses the current grid coordinates so scrolling during the drag is accounted for;
                // keeps the last position if the grid is detached.
                pos = gridCoords.value?.localToWindow(cc.position) ?: pos
                updateDrag(pos, haptic, scope, gridCoords, this, tiles, gap, hotId, haptics, centre, follow, blobSize)
                event = awaitPointerEvent()
            }
            return
        }
        event = awaitPointerEvent()
    }

    // Tap path (finger lifted before travelling): pick the tile under the down position and confirm.
    if (gridCoords.value == null) return
    // Uses exact tile bounds with no half-gap inflation, so a tap in a gap selects nothing.
    val target = tiles.keys.firstOrNull { tileRect(tiles, gridCoords, it)?.contains(down.position) == true } ?: return
    if (haptics.value) haptic.performHapticFeedback(HapticFeedbackType.Confirm)
    scope.launch { tapTile(target, tiles, gridCoords, centre, settle, blobSize, chooseState) }
}

/** Which tile is under [pos] — forgiving while pointing outside, last tile under the finger
 * holds, so nudging past a neighbour doesn't glitch the morph. */
private fun AwaitPointerEventScope.tileAt(
    tiles: HashMap<String, LayoutCoordinates>,
    gridCoords: MutableState<LayoutCoordinates?>,
    gap: Float,
    hotId: MutableState<String?>,
    pos: Offset,
): String? {
    val grid = gridCoords.value ?: return null
    // For example, 24dp at density 2 gives a 48px margin.
    val forgive = 24.dp.toPx()
    val outside = pos.x < -forgive || pos.y < -forgive ||
        pos.x > grid.size.width + forgive || pos.y > grid.size.height + forgive
    if (outside) return null
    // Half the gap on each side makes neighbours' inflated rects meet; a 16px gap gives 8px each.
    val slop = gap / 2f
    return tiles.keys.firstOrNull { tileRect(tiles, gridCoords, it)?.inflate(slop)?.contains(pos) == true }
        ?: hotId.value
}

private fun updateDrag(
    windowPos: Offset,
    haptic: HapticFeedback,
    scope: CoroutineScope,
    gridCoords: MutableState<LayoutCoordinates?>,
    pointer: AwaitPointerEventScope,
    tiles: HashMap<String, LayoutCoordinates>,
    gap: Float,
    hotId: MutableState<String?>,
    haptics: State<Boolean>,
    centre: Animatable<Offset, AnimationVector2D>,
    follow: FiniteAnimationSpec<Offset>,
    blobSize: Animatable<Size, AnimationVector2D>,
) {
    val grid = gridCoords.value ?: return
    val local = grid.windowToLocal(windowPos)
    val tile = pointer.tileAt(tiles, gridCoords, gap, hotId, local)
    // Ticks only when the hovered tile changes, never when it becomes null.
    if (tile != hotId.value) {
        hotId.value = tile
        if (tile != null && haptics.value) haptic.performHapticFeedback(HapticFeedbackType.SegmentTick)
    }
    // Non-blocking: the blob follows the finger in its own coroutine.
    scope.launch { centre.animateTo(local, follow) }
    val hotSize = tile?.let { tileRect(tiles, gridCoords, it)?.size }
    // Off any tile, the blob keeps its last size.
    if (hotSize != null) scope.launch { blobSize.animateTo(hotSize) }
}
