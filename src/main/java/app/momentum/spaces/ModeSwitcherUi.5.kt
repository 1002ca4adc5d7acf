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

/**
 * Scale of the opened circle; a 48dp circle is drawn at 57.6dp.
 */
private const val HOT_GAIN = 1.2f

/** Places the content so that the point given by [anchor] (from its measured size) lands at ([x], [y]) in the row. */
private fun Modifier.anchorAt(x: Float, y: Float, anchor: Density.(Int, Int) -> IntOffset): Modifier =
    layout { measurable, constraints ->
        val p = measurable.measure(constraints)
        // The anchor is taken from the measured size because the label makes the width vary from
        // bubble to bubble.
        val a = anchor(p.width, p.height)
        // Placing at the slot point minus the anchor puts the anchor exactly on (x, y); for width
        // 40 and anchor (20, 24) at x = 100, the content starts at x = 80.
        layout(p.width, p.height) { p.place(x.roundToInt() - a.x, y.roundToInt() - a.y) }
    }

/** Offsets from the bubble's dot out to its final slot, a fraction of [appear]. */
private fun Modifier.fromDot(s: Slot, dot: Offset, appear: () -> Float): Modifier =
    offset { trayRise(s, dot, appear()) }

@Composable
private fun ModeCircle(id: String, open: Boolean, baseDia: Dp) {
    val tokens = Momentum.tokens
    val grow by
        animateFloatAsState(
            targetValue = if (open) HOT_GAIN else 1f,
            animationSpec = MotionSpecs.fastSpatial(),
            label = "hot",
        )
    Box(
        modifier =
            Modifier.graphicsLayer {
                    // Scale lives in the graphics layer, so the circle grows only when drawn and
                    // its laid-out size stays baseDia.
                    scaleX = grow
                    scaleY = grow
                }
                .size(baseDia)
                // Selected: a soft halo ring around the accent disc.
                .then(
                    if (open) {
                        Modifier.border(6.dp, tokens.action.copy(alpha = 0.28f), CircleShape)
                    } else Modifier
                )
                .clip(CircleShape)
                .background(if (open) tokens.action else tokens.surface)
                // A faint rim when not selected; transparent when selected.
                .border(
                    1.dp,
                    if (open) Color.Transparent else tokens.border.copy(alpha = 0.35f),
                    CircleShape,
                ),
        contentAlignment = Alignment.Center,
    ) {
        // The icon is 0.44 of the base diameter (48dp gives 21.12dp) and is scaled with the
        // circle.
        RoleIcon(
            id,
            null,
            selected = open,
            tint = if (open) tokens.onAction else tokens.text,
            size = baseDia * 0.44f,
        )
    }
}

@Composable
private fun LabelPill(text: String, anchored: Boolean, resting: Boolean = false) {
    val tokens = Momentum.tokens
    Text(
        text = text,
        modifier =
            Modifier.clip(RoundedCornerShape(50))
                .background(if (anchored) tokens.action else tokens.surface)
                .padding(horizontal = if (resting) 12.dp else 8.dp, vertical = if (resting) 5.dp else 2.dp),
        color = if (anchored) tokens.onAction else tokens.text,
        style = if (resting) MaterialTheme.typography.labelLarge else MaterialTheme.typography.labelMedium,
        fontWeight = FontWeight.SemiBold,
        maxLines = 1,
    )
}

/**
 * One tray bubble: the circle, then its label pill when [resting] (otherwise a
 * spacer), the circle's centre anchored at the slot's position. The opened
 * circle sits above the others and shows a halo.
 */
@Composable
private fun Bubble(s: Slot, dot: Offset, appear: () -> Float, anchored: Boolean, baseDia: Dp, resting: Boolean) {
    val half = baseDia / 2
    // Half the column width centres it horizontally even when the pill is wider than the circle,
    // and half the diameter from the top puts the circle's centre on the slot whatever sits below.
    // Anchored bubbles draw above their neighbours.
    Column(
        modifier = Modifier.anchorAt(s.x, s.y) { w, _ -> IntOffset(w / 2, half.roundToPx()) }
            .fromDot(s, dot, appear).zIndex(if (anchored) 2f else 1f),
        verticalArrangement = Arrangement.spacedBy(5.dp),
        horizontalAlignment = Alignment.CenterHorizontally,
    ) {
        ModeCircle(s.id, anchored, baseDia)
        // The label comes from the mode found by the slot's id.
        if (resting) LabelPill(modeById(s.id).shortTitle(), anchored)
        else Spacer(Modifier.height(18.dp))
    }
}
