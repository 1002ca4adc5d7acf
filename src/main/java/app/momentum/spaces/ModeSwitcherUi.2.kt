package app.momentum.spaces

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.BoxScope
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.runtime.Composable
import androidx.compose.runtime.State
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.graphics.Brush
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.graphicsLayer
import androidx.compose.ui.layout.onGloballyPositioned
import androidx.compose.ui.layout.positionInRoot
import androidx.compose.ui.semantics.CustomAccessibilityAction
import androidx.compose.ui.semantics.Role
import androidx.compose.ui.semantics.contentDescription
import androidx.compose.ui.semantics.customActions
import androidx.compose.ui.semantics.onClick
import androidx.compose.ui.semantics.role
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.semantics.stateDescription
import androidx.compose.ui.unit.dp
import app.momentum.design.MomentumTokens

// Position reporting, visibility and accessibility semantics of the mode dot.
internal fun Modifier.modeDot(
    mode: SpaceMode,
    configuredModes: List<String>,
    onOpenRequested: State<() -> Unit>,
    onSwitchRequested: State<(String) -> Unit>,
    switcherState: SwitcherState,
): Modifier = this
    .onGloballyPositioned { coordinates ->
        val pos = coordinates.positionInRoot()
        // Root coordinates plus half the size give the centre, e.g. top-left (100, 200) and size
        // 48×48 give (124, 224). This runs again whenever the dot is laid out or moves, and still
        // runs while the dot is hidden.
        switcherState.dotCentreRoot =
            Offset(pos.x + coordinates.size.width / 2f, pos.y + coordinates.size.height / 2f)
    }
    .graphicsLayer {
        // The dot is hidden while the switcher is open.
        alpha = if (switcherState.open) 0f else 1f
    }
    .semantics {
        role = Role.Button
        contentDescription = "Mode switcher"
        stateDescription = "${mode.title} mode"
        // The callbacks are read through State at call time, so the latest lambdas run without
        // rebuilding the semantics. Returning true reports the action as handled.
        onClick(label = "Open Your Spaces") { onOpenRequested.value(); true }
        // Adds one action per configured id, in list order. An empty list adds none.
        customActions = configuredModes.map { modeId ->
            val targetMode = modeById(modeId)
            CustomAccessibilityAction("Switch to ${targetMode.title}") {
                onSwitchRequested.value(modeId)
                true
            }
        }
    }

// Scales the dot's surface by the animated scale value.
internal fun Modifier.modeDotScale(scale: State<Float>): Modifier = this
    .graphicsLayer {
        // Reading scale inside the layer block means a change only re-runs the layer, without
        // recomposing.
        scaleX = scale.value
        scaleY = scale.value
    }

@Composable
private fun BoxScope.ModeDotCore(active: Boolean, tokens: MomentumTokens) {
    Box(
        Modifier
            .align(Alignment.Center)
            .size(if (active) 21.dp else 24.dp)
            .clip(CircleShape)
            .background(
                Brush.radialGradient(
                    listOf(Color(0xFFD7C9FF), tokens.action, Color(0xFF6740C5)),
                ),
            ),
    )
}
