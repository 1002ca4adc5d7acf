/*
 * Scrolls the grid while a dragged pointer sits near the viewport's top or bottom, one step per
 * frame, and reruns the drag update after each real scroll so the drag state follows content that
 * slid under a still pointer.
 */
package app.momentum.spaces

import androidx.compose.animation.core.Animatable
import androidx.compose.animation.core.AnimationVector2D
import androidx.compose.animation.core.FiniteAnimationSpec
import androidx.compose.foundation.ScrollState
import androidx.compose.foundation.gestures.scrollBy
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import androidx.compose.runtime.withFrameNanos
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.geometry.Rect
import androidx.compose.ui.geometry.Size
import androidx.compose.ui.hapticfeedback.HapticFeedback
import androidx.compose.ui.input.pointer.AwaitPointerEventScope
import androidx.compose.ui.layout.LayoutCoordinates
import kotlin.jvm.internal.Ref
import kotlin.ranges.coerceAtMost
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.isActive

/**
 * While the pointer is within [edge] of the viewport's top or bottom, scrolls a little every
 * frame (up to [maxStep], more the closer it is to the edge) and refreshes the drag target
 * whenever the scroll actually moved.
 */
internal suspend fun liquidSpacesGridAutoScroll(
    scope: CoroutineScope,
    viewport: () -> Rect?,
    pointerWin: Ref.LongRef,
    edge: Float,
    maxStep: Float,
    scroll: ScrollState,
    haptic: HapticFeedback,
    outerScope: CoroutineScope,
    pointerScope: AwaitPointerEventScope,
    gridDelegate: MutableState<LayoutCoordinates?>,
    tiles: HashMap<String, LayoutCoordinates>,
    gap: Float,
    hotDelegate: MutableState<String>,
    latestHapticsDelegate: State<Boolean>,
    centre: Animatable<Offset, AnimationVector2D>,
    follow: FiniteAnimationSpec<Offset>,
    blobSize: Animatable<Size, AnimationVector2D>,
) {
    while (scope.isActive) {
        // Suspends until the next frame, which paces the loop to one step per frame instead of
        // spinning.
        withFrameNanos {}
        // With no viewport rect yet, the frame is skipped and the loop waits for the next one.
        val rect = viewport() ?: continue
        // The low 32 bits of the packed long, read as Float bits, give the pointer's y.
        val pointerY = Float.fromBits((pointerWin.element and 0xFFFFFFFF).toInt())
        val step =
            when {
                // Bottom is tested first, so when the viewport is shorter than two edge bands and
                // both match, scrolling goes down. E.g. edge 72, maxStep 18, pointer 36 above
                // bottom: 36 / 72 = 0.5, step 9; at or past the bottom the ratio caps at 1, step
                // 18.
                pointerY > rect.bottom - edge -> {
                    val amount = ((pointerY - (rect.bottom - edge)) / edge).coerceAtMost(1f)
                    amount * maxStep
                }
                pointerY < rect.top + edge -> {
                    // Negative step scrolls up; e.g. pointer 18 below top with edge 72: -(54 / 72)
                    // = -0.75, step -13.5 when maxStep is 18.
                    val amount = -((rect.top + edge - pointerY) / edge).coerceAtMost(1f)
                    amount * maxStep
                }
                else -> 0f
            }
        if (step != 0f) {
            val consumed = scroll.scrollBy(step)
            // Zero consumed means the scroll is already at its limit, so the drag is not
            // refreshed.
            if (consumed != 0f) {
                liquidSpacesGridUpdateDrag(
                    pointerWin,
                    haptic,
                    outerScope,
                    gridDelegate,
                    pointerScope,
                    tiles,
                    gap,
                    hotDelegate,
                    latestHapticsDelegate,
                    centre,
                    follow,
                    blobSize,
                )
            }
        }
    }
}
