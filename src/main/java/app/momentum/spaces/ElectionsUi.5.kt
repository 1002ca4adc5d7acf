/*
 * Renders one election as a card: its title, a status pill, the non-zero tallies, an optional
 * winner line, and controls that depend on the election's status and on whether the current
 * account is an admin of the space. Every action goes through ElectionsViewModel. The card itself
 * keeps only short-lived UI state in remember slots: which dialog is open, the radio choice and
 * the draft statement. This state resets if the card leaves composition. Standing, voting and
 * closing each go through a dialog drawn after the card's Column, while withdraw, approve or turn
 * down, open voting and cancel act on a single tap.
 */
package app.momentum.spaces

import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.RadioButton
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp

import app.momentum.account.Account
import app.momentum.account.Election
import app.momentum.account.ElectionStatus
import app.momentum.design.LocalTokens
import app.momentum.design.MomentumTokens
import app.momentum.design.momentumBorder
import app.momentum.design.tr

/**
 * Tapping the card's body calls onOpen. Inner buttons and candidate rows have their own click
 * handlers, so taps on them run those handlers instead.
 */
@Composable
private fun ElectionCard(
    election: Election,
    account: Account,
    spaceId: String,
    model: ElectionsViewModel,
    onOpen: () -> Unit,
) {
    val tokens = LocalTokens.current
    // Opens the stand-for-election dialog.
    var standOpen by remember { mutableStateOf(false) }
    // The ballot choice: null means nothing is picked yet, the string "none" means the voter chose
    // to pass, and any other value is a candidate id.
    var selected by remember { mutableStateOf<String?>(null) }
    var voteConfirmOpen by remember { mutableStateOf(false) }
    var closeConfirmOpen by remember { mutableStateOf(false) }

    Column(
        modifier = Modifier
            .fillMaxWidth()
            .clip(RoundedCornerShape(MomentumTokens.Radius))
            .background(tokens.card)
            .momentumBorder(RoundedCornerShape(MomentumTokens.Radius))
            .clickable(onClick = onOpen)
            .padding(14.dp),
        verticalArrangement = Arrangement.spacedBy(6.dp),
    ) {
        // Header: election + status
        Row(modifier = Modifier.fillMaxWidth(), verticalAlignment = Alignment.CenterVertically) {
            // The weight lets the title column take the remaining width, which pushes the status
            // pill to the row's end.
            Column(modifier = Modifier.weight(1f)) {
                Text(election.title, fontWeight = FontWeight.SemiBold, color = tokens.text)
                Text(tr("Seeking"), style = MaterialTheme.typography.labelSmall, color = tokens.muted)
            }
            Box(
                modifier = Modifier
                    .clip(RoundedCornerShape(percent = 50))
                    .background(tokens.surface)
                    .momentumBorder(RoundedCornerShape(percent = 50))
                    .padding(horizontal = 10.dp, vertical = 4.dp),
            ) {
                Text(
                    election.status.displayName,
                    style = MaterialTheme.typography.labelSmall,
                    color = tokens.muted,
                )
            }
        }

        // Live results summary
        val live = election.results.filterValues { it > 0 }
        // Only tallies above zero are shown, sorted by count from high to low, with underscores in
        // keys turned into spaces before translation. For example, {"a_b": 2, "c": 5, "d": 0}
        // becomes "c 5  ·  a b 2". Entries with equal counts keep the map's order because the sort
        // is stable.
        if (live.isNotEmpty()) {
            Text(
                live.entries.sortedByDescending { it.value }.joinToString("  ·  ") {
                    "${tr(it.key.replace('_', ' '))} ${it.value}"
                },
                style = MaterialTheme.typography.labelSmall,
                color = tokens.muted,
            )
        }

        // The raw winnerUserId is passed as argument {0} of the translated message, not a display
        // name.
        election.winnerUserId?.let {
            Text("🏆 " + tr("... may God guide them with wisdom. Their salary ({0}) takes effect next month.", it),
                style = MaterialTheme.typography.labelSmall, color = tokens.selected)
        }

        // Stand for or withdraw from the election
        if (election.status == ElectionStatus.PREPARATION) {
            // Whether the account is already a candidate is matched by userId, and that decides
            // between Withdraw and Stand. Withdraw calls the model at once, with no confirmation.
            if (election.candidates.any { it.userId == account.id }) {
                TextButton(onClick = { model.withdraw(election) }) {
                    Text(tr("Withdraw"), color = tokens.muted)
                }
            } else {
                OutlinedButton(onClick = { standOpen = true }) {
                    Text(tr("Stand for this"), color = tokens.text)
                }
            }
        }

        // Candidate review (preparation phase)
        if (model.isAdmin(spaceId) && election.status == ElectionStatus.PREPARATION) {
            Text(tr("Candidates"), fontWeight = FontWeight.Medium, color = tokens.text)
            election.candidates.forEach { candidate ->
                Row(modifier = Modifier.fillMaxWidth(), verticalAlignment = Alignment.CenterVertically) {
                    Text("${candidate.displayName} — ${candidate.status}",
                        modifier = Modifier.weight(1f))
                    // Only candidates whose status string is exactly "pending" get review buttons.
                    // The boolean passed to review is true for Approve and false for Turn down.
                    if (candidate.status == "pending") {
                        TextButton(onClick = { model.review(election, candidate.id, true) }) {
                            Text(tr("Approve"), color = tokens.selected)
                        }
                        TextButton(onClick = { model.review(election, candidate.id, false) }) {
                            Text(tr("Turn down"), color = tokens.muted)
                        }
                    }
                }
            }
            // Opening voting and cancelling take effect on one tap, with no confirmation dialog.
            TextButton(onClick = { model.openVoting(election) }) {
                Text(tr("Open the election for voting"))
            }
            TextButton(onClick = { model.cancel(election) }) {
                Text(tr("Cancel this election"), color = tokens.muted)
            }
        }

        // Voting
        if (election.status == ElectionStatus.VOTING && account.id !in election.voterIds) {
            Text(tr("Vote secretly — one vote the helpful way, passing the proverb"),
                style = MaterialTheme.typography.labelSmall, color = tokens.muted)
            // Only candidates with status "approved" are offered on the ballot.
            election.candidates.filter { it.status == "approved" }.forEach { candidate ->
                Row(
                    verticalAlignment = Alignment.CenterVertically,
                    modifier = Modifier
                        .clip(RoundedCornerShape(10.dp))
                        .clickable { selected = candidate.id }
                        .padding(vertical = 4.dp),
                ) {
                    // The radio's own onClick is null, so the whole row's clickable handles
                    // selection and the row is the tap target.
                    RadioButton(selected = selected == candidate.id, onClick = null)
                    Text(candidate.displayName, color = tokens.text)
                }
            }
            // Passing stores the "none" sentinel. Because it is non-null, it also enables the
            // confirm button.
            TextButton(onClick = { selected = "none" }) {
                Text(tr("Pass my vote"))
            }
            // Disabled until something is picked, so this button never opens the vote dialog while
            // selected is null.
            TextButton(
                enabled = selected != null,
                onClick = { voteConfirmOpen = true },
            ) {
                Text(stringResource(app.momentum.client.R.string.confirm_vote), color = tokens.text)
            }
        }

        // Admin: close voting
        if (model.isAdmin(spaceId) && election.status == ElectionStatus.VOTING) {
            OutlinedButton(onClick = { closeConfirmOpen = true }) {
                Text(tr("Close voting and publish results"), color = tokens.text)
            }
        }
    }

    // The draft persists after the dialog closes and is not cleared after standing, so reopening
    // the dialog shows the last text. Each edit is cut to at most 600 characters.
    var statement by remember { mutableStateOf("") }
    // The Stand button stays disabled while the statement is blank or only whitespace. It hides
    // the dialog before calling model.stand.
    if (standOpen) {
        AlertDialog(
            onDismissRequest = { standOpen = false },
            title = { Text(tr("Stand for {0}", election.post)) },
            text = {
                OutlinedTextField(
                    value = statement,
                    onValueChange = { statement = it.take(600) },
                    modifier = Modifier.fillMaxWidth(),
                    label = { Text(tr("Your statement")) },
                    minLines = 3,
                )
            },
            confirmButton = {
                TextButton(
                    enabled = statement.isNotBlank(),
                    onClick = {
                        standOpen = false
                        model.stand(election, statement)
                    },
                ) { Text(tr("Stand"), color = tokens.selected) }
            },
            dismissButton = {
                TextButton(onClick = { standOpen = false }) { Text(tr("Cancel"), color = tokens.text) }
            },
        )
    }

    if (voteConfirmOpen) {
        // The title looks up the chosen id among all candidates. The "none" sentinel matches no
        // candidate and falls back to "no one", as does an id that is no longer in the list.
        val choice = election.candidates.firstOrNull { it.id == selected }?.displayName ?: tr("no one")
        // selected is read when Vote is tapped, and null or "none" are both sent to the model as a
        // null candidate.
        AlertDialog(
            onDismissRequest = { voteConfirmOpen = false },
            title = { Text(tr("Vote for {0}?", choice)) },
            confirmButton = {
                TextButton(
                    onClick = {
                        voteConfirmOpen = false
                        val candidateId = selected
                        // "none" means the voter passed
                        model.vote(election, if (candidateId == null || candidateId == "none") null else candidateId)
                    },
                ) { Text(tr("Vote"), color = tokens.selected) }
            },
            dismissButton = {
                TextButton(onClick = { voteConfirmOpen = false }) { Text(tr("Cancel"), color = tokens.text) }
            },
        )
    }

    // Confirming hides the dialog and then calls model.close. Dismissing, whether by Cancel or by
    // tapping outside, only hides it.
    if (closeConfirmOpen) AlertDialog(
        onDismissRequest = { closeConfirmOpen = false },
        title = { Text(tr("Conclude {0}?", election.title)) },
        text = { Text(tr("The tally is final and the result closes this chapter. ...No going back — how dare you — into this chamber")) },
        confirmButton = {
            TextButton(
                onClick = { closeConfirmOpen = false; model.close(election) },
            ) { Text(tr("Yes, Ma'am?"), color = tokens.selected) }
        },
        dismissButton = {
            TextButton(onClick = { closeConfirmOpen = false }) { Text(tr("Cancel"), color = tokens.text) }
        },
    )
}
