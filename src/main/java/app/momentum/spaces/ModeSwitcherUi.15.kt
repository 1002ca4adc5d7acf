package app.momentum.spaces

import androidx.compose.animation.core.Animatable
import androidx.compose.animation.core.snap
import androidx.compose.animation.core.tween
import androidx.compose.foundation.layout.Box
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.graphics.graphicsLayer
import androidx.compose.ui.layout.layout
import androidx.compose.ui.unit.Constraints
import androidx.compose.ui.unit.dp
import app.momentum.design.LocalMotionAllowed
import app.momentum.design.Momentum
import app.momentum.design.RoleIcon
import kotlin.math.roundToInt

/** A single heart that bursts at [at], growing, drifting up and fading. */
@Composable
fun HeartBurst(at: Offset?, key: Int, modifier: Modifier = Modifier) {
    val tk = Momentum.tokens
    if (at == null) return
    val anim = remember(key) { Animatable(0f) }
    val motionAllowed = LocalMotionAllowed.current
    LaunchedEffect(key) {
        anim.snapTo(0f)
        // With motion off, snap jumps straight to 1, which is the fully faded end state.
        anim.animateTo(
            1f,
            if (motionAllowed) tween(720) else snap(),
        )
    }
    // Tilt in degrees derived from the key.
    val tilt = remember(key) { ((key * 37) % 30 - 15).toFloat() }
    Box(
        modifier
            .layout { measurable, constraints ->
                val placeable = measurable.measure(Constraints())
                // The icon is measured unconstrained so it keeps its 96dp size, then centred on
                // [at].
                layout(constraints.maxWidth, constraints.maxHeight) {
                    placeable.place(
                        x = at.x.roundToInt() - placeable.width / 2,
                        y = at.y.roundToInt() - placeable.height / 2,
                    )
                }
            }
            .graphicsLayer {
                val p = anim.value
                // Pop: grow fast, then ease back down.
                val s = if (p < 0.25f) (p / 0.25f) * 1.25f else 1.25f - (p - 0.25f).coerceAtMost(0.15f)
                scaleX = s
                scaleY = s
                // For non-negative keys the tilt is -15..14 degrees; key 1 gives -8.
                rotationZ = tilt
                // The heart rises only after p passes 0.45 and reaches 60dp up at p = 1; p = 0.725
                // lifts it 30dp.
                translationY = -60.dp.toPx() * ((p - 0.45f).coerceAtLeast(0f) / 0.55f)
                // Opaque until p = 0.6, then a linear fade to zero at p = 1.
                alpha = if (p < 0.6f) 1f else 1f - (p - 0.6f) / 0.4f
            },
        contentAlignment = Alignment.TopStart,
    ) {
        RoleIcon("like-tilted-right", null, filled = true, tint = tk.selected, size = 96.dp)
    }
}
