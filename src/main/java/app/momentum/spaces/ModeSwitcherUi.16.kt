package app.momentum.spaces

import android.os.SystemClock
import androidx.compose.animation.core.animateDpAsState
import androidx.compose.animation.core.animateFloatAsState
import androidx.compose.foundation.background
import androidx.compose.foundation.gestures.awaitEachGesture
import androidx.compose.foundation.gestures.awaitFirstDown
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.systemGestureExclusion
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.rounded.GridView
import androidx.compose.material3.Icon
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberUpdatedState
import androidx.compose.runtime.setValue
import androidx.compose.runtime.staticCompositionLocalOf
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.graphicsLayer
import androidx.compose.ui.hapticfeedback.HapticFeedbackType
import androidx.compose.ui.input.pointer.PointerInputChange
import androidx.compose.ui.input.pointer.pointerInput
import androidx.compose.ui.layout.layout
import androidx.compose.ui.layout.onGloballyPositioned
import androidx.compose.ui.platform.LocalHapticFeedback
import androidx.compose.ui.semantics.CustomAccessibilityAction
import androidx.compose.ui.semantics.Role
import androidx.compose.ui.semantics.contentDescription
import androidx.compose.ui.semantics.customActions
import androidx.compose.ui.semantics.onClick
import androidx.compose.ui.semantics.role
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.unit.Constraints
import androidx.compose.ui.unit.Density
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.IntOffset
import androidx.compose.ui.unit.dp
import app.momentum.design.GlassSurface
import app.momentum.design.Momentum
import app.momentum.design.MotionSpecs

/**
 * The floating mode dot. A tap calls [onTap]; holding it still opens the
 * switcher through [onOpen]; lifting over a mode in the open switcher calls
 * [onSwitch]. A [compact] dot is drawn smaller.
 */
@Composable
fun ModeDot(
    state: SwitcherState,
    settings: SwitcherSettings,
    currentMode: String,
    compact: Boolean,
    onTap: () -> Unit,
    onOpen: () -> Unit,
    onSwitch: (String) -> Unit,
) {
    val tokens = Momentum.tokens
    val haptic = LocalHapticFeedback.current

    val dotSize by animateDpAsState(
        targetValue = if (compact) 46.dp else 52.dp,
        animationSpec = MotionSpecs.spatial(),
        label = "dot",
    )

    // pointerInput(Unit) never restarts, so the gesture loop reads callbacks, settings and the
    // current mode through these holders to see the latest values.
    val currentOnSingleTap by rememberUpdatedState(onTap)
    val currentOnLongPress by rememberUpdatedState(onOpen)
    val currentOnSelectMode by rememberUpdatedState(onSwitch)
    val currentSettings by rememberUpdatedState(settings)
    val latestMode by rememberUpdatedState(currentMode)

    // Haptic feedback, only when the user has it switched on.
    fun buzz(type: HapticFeedbackType) {
        if (currentSettings.haptics) {
            haptic.performHapticFeedback(type)
        }
    }

    var pressed by remember { mutableStateOf(false) }
    val pressScale by animateFloatAsState(
        targetValue = if (pressed) 0.90f else 1f,
        animationSpec = MotionSpecs.fastSpatial(),
        label = "press",
    )

    val activeMode = modeById(currentMode)
    // The current mode is left out so the accessibility actions only offer switching to a
    // different mode.
    val quickModes = settings.favourites.filterNot { it == currentMode }

    // The 56dp box is larger than both dot sizes (46 and 52dp), so the hit area and layout stay
    // fixed while the dot animates.
    val dotModifier = Modifier
        .size(56.dp)
        .systemGestureExclusion()
        .onGloballyPositioned { state.onDotPositioned(it) }
        .graphicsLayer {
            // While dragging, the dot grows by 8% and gains a shadow.
            if (state.dragging) {
                scaleX = 1.08f
                scaleY = 1.08f
                shadowElevation = 16f
            }
        }
        .semantics {
            role = Role.Button
            contentDescription = "Momentum space dot: ${activeMode.title}"
            onClick {
                currentOnSingleTap()
                true
            }
            customActions = quickModes.map { id ->
                CustomAccessibilityAction(modeById(id).title) {
                    currentOnSelectMode(id); true
                }
            }
        }
        .pointerInput(Unit) {
            val slop = 12.dp.toPx()
            awaitEachGesture {
                // This still receives a down that another handler has already consumed.
                val down = awaitFirstDown(requireUnconsumed = false)
                state.down(down.position)
                pressed = true
                down.consume()
                var consumed = false
                var settled = false
                var pointer: PointerInputChange? = null
                while (!settled) {
                    // Until the switcher opens, waiting ends at the long-press timeout, because a
                    // finger held perfectly still sends no events.
                    val event = if (consumed) awaitPointerEvent() else withTimeoutOrNull(
                        viewConfiguration.longPressTimeoutMillis - (SystemClock.uptimeMillis() - down.uptimeMillis),
                    ) { awaitPointerEvent() }
                    if (event == null) {
                        // Held still: open the switcher without waiting for the finger to lift.
                        consumed = true
                        buzz(HapticFeedbackType.LongPress)
                        currentOnLongPress()
                        continue
                    }
                    // If the original pointer is no longer in the event, this falls back to the
                    // first change present.
                    pointer = event.changes.firstOrNull { it.id == down.id }
                        ?: event.changes.firstOrNull()
                    when {
                        // The branches are checked in order. A release counts as a tap even if
                        // that same event moved past the slop.
                        !consumed && (pointer == null || !pointer.pressed) -> {
                            // A plain tap.
                            buzz(HapticFeedbackType.Confirm)
                            currentOnSingleTap()
                            settled = true
                        }

                        // The distance is measured from the down point, so slow moves add up.
                        !consumed && pointer != null && (pointer.position - down.position).getDistance() > slop -> {
                            // It moved: the user is sliding, not tapping — leave the
                            // gesture to other handlers.
                            settled = true
                        }

                        !consumed && event.changes.any { it.isConsumed } -> {
                            // Another handler consumed the stream: let go instead of
                            // waiting for an "up" that will not arrive here.
                            settled = true
                        }

                        !consumed && event.changes.none { it.pressed } -> {
                            // Stream ended without a move or up: close the gesture out.
                            settled = true
                        }

                        // This is reached only while nothing has ended, moved or been consumed.
                        // Once consumed is true, every later event goes to the else branch.
                        !consumed && SystemClock.uptimeMillis() - down.uptimeMillis >= viewConfiguration.longPressTimeoutMillis -> {
                            // Held still: open the switcher without waiting for the
                            // finger to lift.
                            consumed = true
                            buzz(HapticFeedbackType.LongPress)
                            currentOnLongPress()
                        }
                        // After opening, wait for the finger to lift.
                        else -> if (pointer == null || !pointer.pressed) {
                            settled = true
                        }
                    }
                }
                // up is called at the end of every gesture, including taps and slides, so each
                // state.down is always paired with an up.
                val target = state.up(pointer?.position ?: down.position)
                pressed = false
                // Lifting over a mode in the open switcher selects it.
                if (consumed && target != null && target != latestMode) {
                    buzz(HapticFeedbackType.Confirm)
                    currentOnSelectMode(target)
                }
                pointer?.consume()
            }
        }

    Box(
        modifier = dotModifier,
        contentAlignment = Alignment.Center,
    ) {
        GlassSurface(
            modifier = Modifier
                .size(dotSize)
                .graphicsLayer { scaleX = pressScale; scaleY = pressScale },
            shape = CircleShape,
            elevation = 10.dp,
        ) {
            when {
                !compact -> {
                    Icon(
                        imageVector = Icons.Rounded.GridView,
                        contentDescription = null,
                        tint = tokens.primary,
                        modifier = Modifier.size(19.dp),
                    )
                }

                else -> Box(
                    modifier = Modifier
                        .size(12.dp)
                        .background(tokens.primary, CircleShape),
                )
            }
        }
    }
}
