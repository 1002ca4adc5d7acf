package app.momentum.spaces

import androidx.activity.compose.BackHandler
import androidx.compose.animation.core.animateFloatAsState
import androidx.compose.animation.core.snap
import androidx.compose.animation.core.spring
import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.gestures.detectTapGestures
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.widthIn
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.hapticfeedback.HapticFeedbackType
import androidx.compose.ui.input.pointer.pointerInput
import androidx.compose.ui.platform.LocalHapticFeedback
import androidx.compose.ui.semantics.contentDescription
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.semantics.stateDescription
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.IntOffset
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

import app.momentum.design.GlassSurface
import app.momentum.design.LocalMotionAllowed
import app.momentum.design.Momentum
import app.momentum.design.RoleIcon
import app.momentum.design.confirmedPop

// ReelActionsLayer: the reel's action buttons, fanned out above the switcher dot,
// plus the capsule that opens and closes them.
@Composable
fun ReelActionsLayer(state: SwitcherState, host: ReelActionsHost, visible: Boolean, left: Boolean, haptic: Boolean) {
    val t = Momentum.tokens
    val feedback = LocalHapticFeedback.current
    val actions = host.current
    var open by remember { mutableStateOf(false) }
    // Keyed on the reel's key, so switching to another reel collapses the fan. While there are no
    // actions the key is null and collapsing happens below instead.
    LaunchedEffect(actions?.key) { open = false }
    // This returns before BackHandler is registered, so Back is never intercepted while the layer
    // is hidden. It also resets open so the fan starts collapsed when the layer comes back.
    if (!visible || actions == null || state.open) {
        open = false
        return
    }
    // Back is only captured while expanded, and it collapses the fan instead of navigating.
    BackHandler(open) { open = false }
    val dot = state.dotDp
    // The capsule sits 22 above the top of the dot. For example, dot.y 600 with radius 28 gives
    // 550.
    val expandUp = dot.y - state.dotRadiusDp - 22f
    val morph by animateFloatAsState(
        targetValue = if (open) 1f else 0f,
        animationSpec = if (LocalMotionAllowed.current) spring(dampingRatio = 0.62f, stiffness = 420f) else snap(),
        label = "reel",
    )

    Box(Modifier.fillMaxSize()) {
        // Scrim — only while open. Blocks the card beneath; a tap on it collapses.
        if (open) {
            // The underdamped spring can overshoot past 0 or 1, hence the clamp on alpha.
            Box(
                Modifier.fillMaxSize()
                    .background(Color.Black.copy(alpha = morph.coerceIn(0f, 1f) * 0.28f))
                    .pointerInput(Unit) { detectTapGestures { open = false } },
            )
        }

        // Rows stop composing once the collapse has nearly settled, not only at exactly 0.
        if (morph > 0.01f) {
            val slots = buildList {
                add(Triple("like-tilted-right", if (actions.liked) "Liked" else "Like", actions.liked) to
                    ((if (actions.countHidden) "" else compactCount(actions.likes)) to actions.onLike))
                // Comment is only listed when onComment exists, so Save and Share move down a slot
                // without it.
                actions.onComment?.let { add(Triple("comment-momentum", "Comment", false) to (((actions.comments?.let { compactCount(it) }) ?: "") to it)) }
                add(Triple("save", if (actions.saved) "Saved" else "Save", actions.saved) to ("" to actions.onSave))
                add(Triple("share-momentum", "Share", false) to ("" to actions.onShare))
            }
            slots.forEachIndexed { i, pair ->
                val (meta, action) = pair
                val (icon, label, on) = meta
                val (counterLabel, onTap) = action
                // Index 0 sits nearest the capsule, and each slot is 62 higher. With expandUp 550
                // the rows land at 492, 430, 368 and 306.
                val targetY = expandUp - 58f - i * 62f
                val slot = Slot(icon, dot.x, targetY)
                Row(
                    Modifier.anchorAt(dot.x, targetY) { w, h ->
                        // Keep the icon over the dot; the labels extend away from the docked side.
                        val half = 26.dp.roundToPx()
                        // Half of the 52dp icon, so the icon's centre lands on dot.x whichever
                        // side it is drawn on.
                        IntOffset(if (left) -half else half - w, -h / 2)
                    }.fromDot(slot, Offset(dot.x, expandUp)) { morph }
                        .semantics(mergeDescendants = true) { contentDescription = if (counterLabel.isBlank()) label else "$label $counterLabel" }
                        .pointerInput(onTap) {
                            // Haptic, then the action, then collapse, so every action tap also
                            // closes the fan.
                            detectTapGestures {
                                if (haptic) feedback.performHapticFeedback(HapticFeedbackType.Confirm)
                                onTap()
                                open = false
                            }
                        },
                    horizontalArrangement = Arrangement.spacedBy(10.dp),
                    verticalAlignment = Alignment.CenterVertically,
                ) {
                    val caption = @Composable {
                        Text(label, color = Momentum.tokens.text, fontSize = 13.sp, fontWeight = FontWeight.Medium)
                        if (counterLabel.isNotBlank()) Text(counterLabel, color = Momentum.tokens.text, fontSize = 12.sp)
                    }
                    // Labels sit on the inner side of the icon.
                    if (!left) caption()
                    // The sprite itself is not interactive; the row takes the taps.
                    Box(
                        Modifier.size(52.dp).clip(CircleShape)
                            .background(if (on) t.action else t.surface)
                            .border(1.dp, t.border.copy(alpha = 0.35f), CircleShape),
                        contentAlignment = Alignment.Center,
                    ) {
                        // There is no description here because the row merges its children into
                        // one description.
                        RoleIcon(icon, null, Modifier.confirmedPop(on), on, if (on) t.onAction else t.text, 24.dp)
                    }
                    if (left) caption()
                }
            }
        }

        // The capsule. Tap toggles the actions; a long press fires Like.
        GlassSurface(
            Modifier.anchorAt(dot.x, expandUp).widthIn(min = 52.dp).height(30.dp)
                .semantics {
                    // Announces the like state because a long press on the capsule likes the reel.
                    contentDescription = if (actions.liked) "Liked" else "Like"
                    stateDescription = if (open) "Expanded" else "Collapsed"
                }
                .pointerInput(actions.key) {
                    // Keyed on the reel key, so a same-key actions object keeps this detector.
                    // Long press therefore reads host.current rather than the captured actions.
                    detectTapGestures(
                        onLongPress = {
                            if (haptic) feedback.performHapticFeedback(HapticFeedbackType.LongPress)
                            host.current?.onLike?.invoke()
                        },
                        onTap = {
                            if (haptic) feedback.performHapticFeedback(HapticFeedbackType.ContextClick)
                            open = !open
                        },
                    )
                },
            RoundedCornerShape(50),
            8.dp,
        ) {
            Row(
                Modifier.align(Alignment.Center),
                verticalAlignment = Alignment.CenterVertically,
                horizontalArrangement = Arrangement.spacedBy(10.dp),
            ) {
                RoleIcon("like-tilted-right", null, Modifier.confirmedPop(actions.liked), actions.liked, t.text, 15.dp)
                if (!actions.countHidden) Text(compactCount(actions.likes), color = t.text, fontSize = 12.sp)
            }
        }
    }
}
