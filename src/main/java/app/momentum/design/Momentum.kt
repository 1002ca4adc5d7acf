package app.momentum.design

import androidx.compose.foundation.layout.widthIn
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.runtime.Composable
import androidx.compose.runtime.ReadOnlyComposable
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.unit.dp

/**
 * The colours of one theme, in the order Theme.kt builds them. `island` is the dock's fill;
 * isDark says which Material base the scheme starts from.
 */
data class MomentumTokens(
    val bg: Color,
    val surface: Color,
    val raised: Color,
    val text: Color,
    val muted: Color,
    val border: Color,
    val action: Color,
    val onAction: Color,
    val selected: Color,
    val cyan: Color,
    val accent: Color,
    val error: Color,
    val success: Color,
    val warning: Color,
    val island: Color,
    val isDark: Boolean,
)

/** The tokens of the theme in force, and the hairline width borders use. */
object Momentum {
    val tokens: MomentumTokens
        @Composable @ReadOnlyComposable get() = LocalMomentumTokens.current

    val border = 1.dp
}

/** Corner shapes for small and large surfaces, from Geometry's radii. */
object MomentumShapes {
    val sm = RoundedCornerShape(Geometry.input)
    val lg = RoundedCornerShape(Geometry.card)
}

/** Keeps text columns to a readable width on wide screens. */
fun Modifier.readableWidth(): Modifier = widthIn(max = 640.dp)
