package app.momentum.spaces

import androidx.compose.foundation.Canvas
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.graphics.Brush
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.PathEffect
import androidx.compose.ui.graphics.drawscope.Stroke
import androidx.compose.ui.graphics.graphicsLayer
import androidx.compose.ui.unit.dp
import app.momentum.design.GlassSurface
import app.momentum.design.Momentum
import kotlin.math.hypot

/** Orbit ring around the layout's centre with slot bubbles and a knob that follows the drag. */
@Composable
private fun Orbit(state: SwitcherState, layout: SwitcherLayout, appear: () -> Float) {
    val t = Momentum.tokens
    val oc = layout.orbitCentre
    val hotId = state.hot
    // appear() is read inside the graphicsLayer block, so its changes update alpha without
    // recomposing the Canvas.
    Canvas(
        Modifier.fillMaxSize().graphicsLayer { alpha = appear().coerceIn(0f, 1f) },
    ) {
        val ringR = 118f
        // Layout coordinates are dp, while the Canvas draws in pixels.
        val centre = Offset(oc.x.dp.toPx(), oc.y.dp.toPx())
        // The backdrop disc radius is 0.55 × 118 ≈ 65dp, inside the dashed ring.
        drawCircle(t.bg.copy(alpha = .5f), (.55f * ringR).dp.toPx(), centre)
        drawCircle(t.text.copy(alpha = .22f), ringR.dp.toPx(), centre,
            style = Stroke(1.5.dp.toPx(), pathEffect = PathEffect.dashPathEffect(floatArrayOf(10f, 10f))))
        // Pointer from the centre toward the hot slot, 86dp long.
        val hot = layout.slots.firstOrNull { it.id == hotId }
        if (hot != null) {
            val to = Offset(hot.x.dp.toPx(), hot.y.dp.toPx())
            // Rescales the centre-to-slot vector to a fixed 86dp, however far the slot is.
            val dir = (to - centre).let { it * (86.dp.toPx() / it.getDistance()) }
            drawLine(
                Brush.linearGradient(listOf(Color.Transparent, t.action), centre, centre + dir),
                centre, centre + dir, strokeWidth = 4.dp.toPx(),
            )
        }
    }
    // Bubbles take the centre in dp, not the pixel offset used by the Canvas.
    layout.slots.forEach { Bubble(it, Offset(oc.x, oc.y), appear, hotId == it.id, 52.dp, true) }
    val knob = Slot("knob", oc.x, oc.y)
    Box(
        Modifier.anchorAt(oc.x, oc.y).fromDot(knob, layout.dot, appear),
        contentAlignment = Alignment.Center,
    ) {
        GlassSurface(Modifier.size(68.dp), CircleShape, elevation = 6.dp) {}
        Box(
            Modifier
                .graphicsLayer {
                    // Follow the drag offset, clamped to 42dp from the start point.
                    val gx = state.pointer.x - state.start.x; val gy = state.pointer.y - state.start.y
                    // Clamp keeps the drag direction and caps its length at 42: a drag of (60, 80)
                    // has length 100, so scaleK is 0.42 and the knob moves (25.2, 33.6).
                    val len = hypot(gx, gy); val scaleK = if (len > 42f) 42f / len else 1f
                    // Drag offsets are in dp units, and multiplying by density turns them into
                    // pixels for translation.
                    translationX = gx * scaleK * density; translationY = gy * scaleK * density
                }
                .size(32.dp)
                .clip(CircleShape)
                .background(Brush.radialGradient(listOf(Color(0xFFD7C9FF), t.action, Color(0xFF6740C5)))),
        )
    }
}
