package app.momentum.spaces

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.RowScope
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.Button
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.unit.dp
import app.momentum.account.Election
import app.momentum.design.Momentum
import app.momentum.design.MomentumTokens
import app.momentum.design.tr

@Composable
fun RowScope.TurnOffLabel(tokens: MomentumTokens) {
    Text(tr("Turn off"), color = tokens.error)
}

@Composable
fun DisableDialogDismissButton(
    showDisable: MutableState<Boolean>,
    tokens: MomentumTokens,
) {
    // Only hides the dialog; nothing is sent to the model.
    TextButton(onClick = {
        showDisable.value = false
    }) { Text(tr("Cancel"), color = tokens.text) }
}

// ─── Card helper ──────────────────────────────────────────────────────────────

@Composable
private fun Card(content: @Composable ColumnScope.() -> Unit) {
    val tokens = Momentum.tokens
    // The first padding lies outside the clip and background as a margin; the second insets the
    // content inside the rounded surface.
    Column(
        modifier = Modifier
            .fillMaxWidth()
            .padding(horizontal = 16.dp, vertical = 8.dp)
            .clip(RoundedCornerShape(20.dp))
            .background(tokens.surface)
            .padding(16.dp),
        verticalArrangement = Arrangement.spacedBy(8.dp),
        content = content,
    )
}

// ─── Election card ────────────────────────────────────────────────────────────

@Composable
fun ElectionCard(model: ElectionsViewModel, election: Election) {
    val tokens = Momentum.tokens
    // Opens the Stand dialog; unlike the selection, these flags are not keyed on the election.
    val expanded = remember { mutableStateOf(false) }
    // Keyed on the election so another election starts with no selection.
    val selectedCandId = remember(election.id) { mutableStateOf<String?>(null) }
    val showVoteConfirm = remember { mutableStateOf(false) }
    val showWithdrawConfirm = remember { mutableStateOf(false) }

    Card {
    ElectionCardContent(
        election = election,
        t = tokens,
        e = model,
        selected = selectedCandId,
        expanded = expanded,
        confirmVote = showVoteConfirm,
        confirmWithdraw = showWithdrawConfirm
    )
    }

    if (expanded.value) {
        // Remembered inside the branch, so the note is dropped whenever the dialog closes and each
        // opening starts empty.
        val note = remember { mutableStateOf("") }
        AlertDialog(
            onDismissRequest = { expanded.value = false },
            confirmButton = {
                Button(
                    onClick = {
                        model.electionNominate(election.id, note.value)
                        expanded.value = false
                        note.value = ""
                    }
                ) { Text(tr("Stand")) }
            },
            dismissButton = {
                TextButton(onClick = { expanded.value = false }) {
                    Text(tr("Cancel"), color = tokens.text)
                }
            },
            title = { StandDialogTitle(election = election) },
            text = { StandDialogText(note = note) }
        )
    }

    if (showVoteConfirm.value) {
        // A null selection, or an id not among the approved candidates, is shown as "None of
        // these", and that null id is what gets signed.
        val candName = election.approved.firstOrNull { it.id == selectedCandId.value }?.name ?: tr("None of these")
        AlertDialog(
            onDismissRequest = { showVoteConfirm.value = false },
            confirmButton = {
                Button(
                    onClick = {
                        model.electionVote(election.id, selectedCandId.value)
                        showVoteConfirm.value = false
                        selectedCandId.value = null
                    },
                    colors = ButtonDefaults.buttonColors(containerColor = tokens.primary, contentColor = tokens.primaryText),
                ) { Text(tr("Sign vote")) }
            },
            dismissButton = {
                TextButton(onClick = { showVoteConfirm.value = false }) {
                    Text(tr("Cancel"), color = tokens.text)
                }
            },
            title = { VoteDialogTitle(candName = candName) },
            text = { VoteDialogText() }
        )
    }

    if (showWithdrawConfirm.value) {
        AlertDialog(
            onDismissRequest = { showWithdrawConfirm.value = false },
            confirmButton = {
                TextButton(
                    onClick = {
                        model.electionNominate(election.id, null)
                        showWithdrawConfirm.value = false
                    }
                ) { Text(tr("Remove my name"), color = tokens.error) }
            },
            dismissButton = {
                TextButton(onClick = {
                    showWithdrawConfirm.value = false
                }) { Text(tr("Cancel"), color = tokens.text) }
            },
            title = { WithdrawDialogTitle() },
            text = { WithdrawDialogText() }
        )
    }
}
