package app.momentum.design

import androidx.compose.animation.core.SpringSpec
import androidx.compose.runtime.Composable
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.unit.dp
import kotlin.math.abs

/**
 * Metrics and motion of the Island's capsule.
 */
object IslandPill {
    /** Capsule width. */
    val Width = 72.dp
    val Height = 48.dp
    val Icon = 24.dp

    /**
     * Squash the capsule takes at [velocity]: the faster it was dragged, the further
     * it deforms, capped at 0.32.
     */
    fun stretch(velocity: Float): Float = (abs(velocity) / 3200f).coerceAtMost(0.32f)

    /** Spring used for the capsule's motion. */
    fun <T> spring(): SpringSpec<T> = androidx.compose.animation.core.spring(
        dampingRatio = 0.60f,
        stiffness = 800f,
    )

    /**
     * Reads Momentum.tokens, so it only works during composition.
     */
    @Composable
    fun color(): Color {
        val m = Momentum.tokens
        // Dark themes get a stronger tint of the selected colour: 0.22 alpha against 0.14.
        return m.selected.copy(alpha = if (m.isDark) 0.22f else 0.14f)
    }
}
