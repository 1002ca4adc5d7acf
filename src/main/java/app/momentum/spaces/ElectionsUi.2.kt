package app.momentum.spaces

import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyListScope
import androidx.compose.foundation.lazy.items
import androidx.compose.material3.Button
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Modifier
import androidx.compose.ui.semantics.heading
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.unit.dp
import app.momentum.account.ElectionList
import app.momentum.design.MomentumTokens
import app.momentum.design.RoleIcon
import app.momentum.design.tr

/**
 * The text is what a screen reader speaks for the icon.
 */
@Composable
private fun BackIcon(tokens: MomentumTokens) =
    RoleIcon("back", "Back to My Uni", tint = tokens.text)

/** Announces the screen title to a screen reader. */
private fun Modifier.asHeading(): Modifier = semantics { heading() }

private fun openNewElection(state: MutableState<Boolean>) {
    state.value = true
}

private fun openTurnOff(state: MutableState<Boolean>) {
    state.value = true
}

private fun closeNewElection(state: MutableState<Boolean>) {
    state.value = false
}

private fun closeTurnOff(state: MutableState<Boolean>) {
    state.value = false
}

/** Closes the turn-off prompt and turns elections off. */
@Composable
private fun ElectionsActionButton(
    model: ElectionsViewModel,
    turnOffOpen: MutableState<Boolean>,
    tokens: MomentumTokens,
) {
    // The prompt flag is cleared before the switch call, so the prompt closes as soon as the
    // button is tapped rather than waiting on the model.
    TextButton(onClick = {
        turnOffOpen.value = false
        model.switch(false)
    }) { ElectionsActionLabel(tokens) }
}

/** The "New election" button label — a plus icon beside the label. */
@Composable
private fun NewElectionLabel(tokens: MomentumTokens) {
    // No content description, because the text beside the icon already names the action for a
    // screen reader.
    RoleIcon("create-plus", null, tint = tokens.selected, size = 20.dp)
    // The leading space separates the label from the icon.
    Text(" " + tr("New election"), color = tokens.selected)
}

/** The election list: the off notice, the empty state, one row per election and the turn-off action. */
private fun LazyListScope.ElectionsList(
    model: ElectionsViewModel,
    list: ElectionList,
    tokens: MomentumTokens,
    turnOffOpen: MutableState<Boolean>,
) {
    // Cancelled elections are hidden.
    val elections = list.items.filter { it.stage != "cancelled" }
    // Elections are off: explain it, and offer to turn them on where the university can.
    if (!list.enabled) item { ElectionsOffCard(list, tokens, model) }
    // No current elections: explain, and point to "New election" for those who manage.
    if (list.enabled && elections.isEmpty()) item { NoElectionsCard(list, tokens) }
    // Rows come from the filtered list, so a list of only cancelled elections shows the empty
    // card. Keys follow the election id, so a row keeps its state when the order changes, and
    // duplicate ids make the lazy list throw.
    items(elections, key = { it.id }) { election ->
        ElectionCard(model, election)
    }
    // Turning elections off sits under the list, shown when the university can switch.
    if (list.enabled && list.canSwitch) item {
        // This only opens the confirmation. Elections are turned off by ElectionsActionButton.
        TextButton(
            onClick = { turnOffOpen.value = true },
            modifier = Modifier.padding(horizontal = 12.dp),
        ) { TurnOffLabel(tokens) }
    }
}

/** Explains that elections can be turned on, with the action when the uni can. */
@Composable
private fun ElectionsOffCard(
    list: ElectionList,
    tokens: MomentumTokens,
    model: ElectionsViewModel,
) =
    Card {
        Text(tr("Elections are off"), color = tokens.text,
            style = MaterialTheme.typography.titleMedium)
        if (list.canSwitch) {
            Text(
                tr("Turn them on to elect class representatives and university-wide posts, such as the boys' and girls' representatives. Students stand, your management approves candidates, everyone votes once in secret, and results publish when voting closes."),
                color = tokens.muted,
            )
            // The button is disabled while the model is busy, so repeated taps don't send several
            // switch requests.
            Button(
                onClick = { model.switch(true) },
                modifier = Modifier.fillMaxWidth().heightIn(min = 52.dp),
                enabled = !model.busy,
                colors = ButtonDefaults.buttonColors(
                    containerColor = tokens.action,
                    contentColor = tokens.onAction,
                ),
            ) { Text(tr("Turn on elections")) }
        } else {
            Text(tr("Your university hasn't turned on elections."), color = tokens.muted)
        }
    }

/** The "Turn off elections" label under the list. */
@Composable
private fun TurnOffLabel(tokens: MomentumTokens) =
    Text(tr("Turn off elections"), color = tokens.muted)

/** Empty state: no elections yet, or none here (management points to "New election"). */
@Composable
private fun NoElectionsCard(list: ElectionList, tokens: MomentumTokens) =
    Card {
        // Only those who can manage are pointed to "New election", since others can't start one.
        Text(
            if (list.canManage) tr("No elections yet. Tap New election to start one.")
            else tr("No elections right now."),
            color = tokens.muted,
        )
    }
