package app.momentum.spaces

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.BoxScope
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.semantics.CustomAccessibilityAction
import androidx.compose.ui.semantics.Role
import androidx.compose.ui.semantics.SemanticsPropertyReceiver
import androidx.compose.ui.semantics.contentDescription
import androidx.compose.ui.semantics.customActions
import androidx.compose.ui.semantics.onClick
import androidx.compose.ui.semantics.role
import androidx.compose.ui.semantics.stateDescription
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.Density
import androidx.compose.ui.unit.IntOffset
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import app.momentum.design.MomentumTokens
import app.momentum.design.RoleIcon
import app.momentum.design.confirmedPop

/** Whether the like / comment / save / share actions are shown. */
private fun isRevealed(state: MutableState<Boolean>): Boolean = state.value

private fun setRevealed(state: MutableState<Boolean>, value: Boolean) {
    state.value = value
}

private fun hideRevealed(state: MutableState<Boolean>) {
    setRevealed(state, false)
}

/** Anchor 26dp in from the start or end edge, vertically centered. */
fun anchorOffset(atStart: Boolean, density: Density, width: Int, height: Int): IntOffset {
    // The end-side anchor is measured back from the full width, so the 26dp inset is the same on
    // both sides. For example, at density 2 with width 1080, x is 1080 − 52 = 1028. Integer
    // halving rounds an odd height down, so 1921 gives 960.
    val x = if (atStart) density.roundToPx(26.dp) else width - density.roundToPx(26.dp)
    return IntOffset(x, height / 2)
}

private fun currentOffset(state: State<Float>): Float = state.value

private fun labelSemantics(
    detail: String,
    label: String,
    semantics: SemanticsPropertyReceiver,
) {
    semantics.role = Role.Button
    // A blank or whitespace-only detail leaves the label alone. Otherwise a comma joins them for
    // speech, where the pill uses a middle dot.
    semantics.contentDescription = if (!detail.isBlank()) label + ", " + detail else label
}

@Composable
private fun labelPillContent(detail: String, label: String) {
    LabelPill(if (!detail.isBlank()) label + " \u00b7 " + detail else label, false, true)
}

private fun toggleRevealed(state: MutableState<Boolean>): Boolean {
    setRevealed(state, !isRevealed(state))
    // Returning true reports the accessibility action as handled.
    return true
}

private fun triggerLike(actions: ReelActions): Boolean {
    actions.onLike()
    return true
}

private fun actionSemantics(
    actions: ReelActions,
    state: MutableState<Boolean>,
    semantics: SemanticsPropertyReceiver,
) {
    semantics.role = Role.Button
    semantics.contentDescription = "Reel actions"
    // When the count is hidden, only the liked status is spoken, matching the icon-only row drawn
    // below.
    semantics.stateDescription =
        if (actions.countHidden) {
            if (actions.liked) "Liked" else "Not liked"
        } else {
            compactCount(actions.likes) + " likes" + (if (actions.liked) ", liked" else "")
        }
    // A tap toggles the like, comment, save and share actions rather than liking. Liking is
    // offered as a separate custom action so it stays reachable without revealing them.
    semantics.onClick(label = "Show like, comment, save and share", action = {
        toggleRevealed(state)
    })
    semantics.customActions =
        listOf(
            CustomAccessibilityAction(if (actions.liked) "Unlike" else "Like", action = {
                triggerLike(actions)
            })
        )
}

@Composable
fun reelActionsGlassContent(
    actions: ReelActions,
    tokens: MomentumTokens,
    boxScope: BoxScope,
) {
    Row(
        modifier =
            with(boxScope) { Modifier.align(Alignment.Center) }
                .padding(horizontal = 10.dp),
        horizontalArrangement = Arrangement.spacedBy(4.dp),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        RoleIcon(
            role = "like-tilted-right",
            tint =
                if (actions.liked) {
                    tokens.selected
                } else {
                    tokens.text
                },
            size = 15.dp,
            modifier = Modifier.confirmedPop(actions.liked),
            selected = actions.liked,
            tile = null,
        )
        if (!actions.countHidden) {
            Text(
                text = compactCount(actions.likes),
                color = tokens.text,
                fontSize = 12.sp,
                fontWeight = FontWeight.SemiBold,
            )
        }
    }
}
