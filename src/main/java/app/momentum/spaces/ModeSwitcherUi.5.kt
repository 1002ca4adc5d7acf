/*
 * Supplies the pieces a mode switcher's bubble row uses to label and position its bubbles: a short
 * display label for each SpaceMode, and two private layout modifiers. anchorAt measures its
 * content, then places it so that an anchor point computed from the content's own size lands on
 * given row coordinates. fromDot shifts content by the offset trayRise returns for a slot, the dot
 * position and the current appear fraction. That fraction is read inside the offset lambda, so it
 * is taken at placement time.
 */
package app.momentum.spaces

import androidx.compose.animation.core.animateFloatAsState
import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.offset
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.foundation.layout.Spacer
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.graphicsLayer
import androidx.compose.ui.layout.layout
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.Density
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.IntOffset
import androidx.compose.ui.unit.dp
import androidx.compose.ui.zIndex
import app.momentum.design.Momentum
import app.momentum.design.MotionSpecs
import app.momentum.design.RoleIcon
import kotlin.math.roundToInt

/** Short, non-jargon name for the opened-bubble label. */
fun SpaceMode.shortTitle(): String = when (this) {
    // The when has no else branch, so adding a new SpaceMode entry fails to compile until it gets
    // a label here.
    SpaceMode.MAIN -> "Main"
    SpaceMode.DON_T_STOP -> "Don't stop"
    SpaceMode.ALARM -> "Alarm"
    SpaceMode.FOCUS -> "Focus"
    SpaceMode.FUN -> "Fun"
    SpaceMode.ENDEAVOR -> "Endeavor"
    SpaceMode.OPERATION -> "Operation"
    SpaceMode.WORK -> "Work"
    SpaceMode.ADULT -> "Adult"
}

/** Places the content so that the point given by [anchor] (from its measured size) lands at ([x], [y]) in the row. */
private fun Modifier.anchorAt(x: Float, y: Float, anchor: Density.(Int, Int) -> IntOffset): Modifier =
    layout { measurable, constraints ->
        val p = measurable.measure(constraints)
        // The anchor lambda runs with the measure scope as its Density receiver, so it can convert
        // dp values; for a 40×20 content anchored at its centre it returns (20, 10).
        val a = anchor(p.width, p.height)
        // The reported size stays the content's own size, and only placement shifts; with x =
        // 100.4 and y = 50 that centre-anchored content is placed at (80, 40).
        layout(p.width, p.height) { p.place(x.roundToInt() - a.x, y.roundToInt() - a.y) }
    }

/** Offsets from the bubble's dot out to its final slot, a fraction of [appear]. */
private fun Modifier.fromDot(s: Slot, dot: Offset, appear: () -> Float): Modifier =
    offset { trayRise(s, dot, appear()) }
