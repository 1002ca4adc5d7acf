package app.momentum.spaces

import androidx.compose.animation.core.animateFloatAsState
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Row
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.graphics.graphicsLayer
import androidx.compose.ui.unit.IntOffset
import androidx.compose.ui.unit.dp
import app.momentum.design.MotionSpecs

/**
 * One label + circle cell, mirrored by [left]. The 26dp offset of the anchor keeps the
 * circle's center on the slot position; the label sits beside the circle plus the gap,
 * and nudges 6dp away from the circle when selected.
 */
@Composable
private fun StackRow(
    slot: Slot,
    dot: Offset,
    appear: () -> Float,
    hot: Boolean,
    left: Boolean,
) {
    val hotF by animateFloatAsState(
        targetValue = if (hot) 6f else 0f,
        animationSpec = MotionSpecs.fastSpatial(),
        label = "nudge",
    )
    // The 26dp is half the 52dp circle, so the anchor lands on the circle's center; this relies on
    // the order below putting the circle first when left and last otherwise.
    Row(
        modifier = Modifier
            .anchorAt(slot.x, slot.y) { mw, mh ->
                IntOffset(
                    if (left) 26.dp.roundToPx() // circle center sits on the anchor
                    else mw - 26.dp.roundToPx(),
                    mh / 2,
                )
            }
            .fromDot(slot, dot, appear),
        horizontalArrangement = Arrangement.spacedBy(10.dp),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        @Composable
        fun Lbl() = Box(Modifier.graphicsLayer {
            // hotF is in dp, so density turns it into pixels; the sign moves the label away from
            // the circle on either side, and graphicsLayer leaves layout untouched.
            translationX = (if (left) hotF else -hotF) * density
        }) {
            // Long titles fall back to the short form.
            val title = modeById(slot.id).title
            LabelPill(
                if (title.length > 18) modeById(slot.id).shortTitle()
                else title,
                active = hot,
                glass = true,
            )
        }
        // This order must match the anchor offset above.
        if (!left) Lbl()
        ModeCircle(slot.id, hot, 52.dp)
        if (left) Lbl()
    }
}
