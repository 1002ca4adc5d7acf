package app.momentum.spaces

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.selection.selectable
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Button
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.Card
import androidx.compose.material3.LinearProgressIndicator
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.RadioButton
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.semantics.Role
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import app.momentum.account.Candidate
import app.momentum.account.Election
import app.momentum.design.MomentumTokens
import app.momentum.design.tr

// Body of an election card: summary row with the stage label, the description,
// and the nomination, voting or results section for the election's stage.
@Composable
private fun ElectionCard(
    election: Election,
    tokens: MomentumTokens,
    model: ElectionsViewModel,
    selected: MutableState<String?>,
    voteOpen: MutableState<Boolean>,
    announceOpen: MutableState<Boolean>,
    nominateOpen: MutableState<Boolean>,
) {
    Card {
        Row(verticalAlignment = Alignment.CenterVertically) {
            Column(modifier = Modifier.weight(1f)) {
                Text(
                    election.post,
                    color = tokens.text,
                    style = MaterialTheme.typography.titleMedium,
                )
                // A null className means the election covers the whole university.
                Text(
                    election.className ?: tr("Whole university"),
                    color = tokens.muted,
                    style = MaterialTheme.typography.bodySmall,
                )
            }
            // Any stage other than "nominations" or "voting" is labelled Results, matching the
            // else branch of the stage switch below.
            val (label, color) = when (election.stage) {
                "nominations" -> tr("Nominations open") to tokens.selected
                "voting" -> tr("Voting open") to tokens.success
                else -> tr("Results") to tokens.muted
            }
            Text(label, color = color, style = MaterialTheme.typography.labelLarge)
        }
        // Blank descriptions are skipped, so no empty text line takes up space.
        if (election.description.isNotBlank()) {
            Text(
                election.description,
                color = tokens.text,
                style = MaterialTheme.typography.bodyMedium,
            )
        }

        when (election.stage) {
            "nominations" -> {
                election.approved.forEach { candidate ->
                    CandidateLine(candidate.name, candidate.statement)
                }
                // The empty-state line stands in for the list when no one has been approved.
                if (election.approved.isEmpty()) {
                    Text(
                        tr("No approved candidates yet."),
                        color = tokens.muted,
                        style = MaterialTheme.typography.bodySmall,
                    )
                }

                when (election.standing) {
                    "pending" -> Text(
                        tr("You're standing: waiting for approval."),
                        color = tokens.warning,
                    )
                    "approved" -> Text(
                        tr("You're standing, and approved."),
                        color = tokens.success,
                    )
                    "rejected" -> Text(
                        tr("Your nomination wasn't approved."),
                        color = tokens.muted,
                    )
                }

                // A pending or approved standing offers withdrawal. Nominating is offered only to
                // eligible users with no standing. A rejected user gets neither.
                if (election.standing in setOf("pending", "approved")) {
                    TextButton(
                        onClick = { withdrawStanding(model, election) },
                        enabled = !model.busy,
                    ) { withdrawStandingLabel(tokens) }
                } else if (election.eligible && election.standing == null) {
                    OutlinedButton(
                        onClick = { openNomination(nominateOpen) },
                        enabled = !model.busy,
                        modifier = Modifier
                            .fillMaxWidth()
                            .heightIn(min = 48.dp),
                    ) { nominateLabel(tokens) }
                }

                // Reviewing candidates, announcing and cancelling are all gated on canRun alone,
                // and busy disables each action.
                if (election.canRun) {
                    election.pending.forEach { candidate ->
                        Column(
                            modifier = Modifier
                                .fillMaxWidth()
                                .clip(RoundedCornerShape(14.dp))
                                .background(tokens.raised)
                                .padding(12.dp),
                        ) {
                            // The candidate name goes into the translated template through the {0}
                            // placeholder.
                            Text(
                                tr("{0} wants to stand", candidate.name),
                                color = tokens.text,
                                fontWeight = FontWeight.SemiBold,
                            )
                            Text(
                                "“${candidate.statement}”",
                                color = tokens.muted,
                                style = MaterialTheme.typography.bodySmall,
                            )
                            Row(
                                horizontalArrangement = Arrangement.spacedBy(8.dp),
                                verticalAlignment = Alignment.Top,
                            ) {
                                TextButton(
                                    onClick = { approveCandidate(model, election, candidate) },
                                    enabled = !model.busy,
                                ) { approveLabel(tokens) }
                                TextButton(
                                    onClick = { declineCandidate(model, election, candidate) },
                                    enabled = !model.busy,
                                ) { declineLabel(tokens) }
                            }
                        }
                    }

                    // Announcing needs every pending nomination decided and at least one approved
                    // candidate. With nobody approved the button stays disabled and no hint
                    // explains it.
                    val canAnnounce =
                        !model.busy &&
                            election.pending.isEmpty() &&
                            election.approved.isNotEmpty()
                    Button(
                        onClick = { submitNomination(model, election) },
                        enabled = canAnnounce,
                        colors = ButtonDefaults.buttonColors(
                            containerColor = tokens.action,
                            contentColor = tokens.onAction,
                        ),
                        modifier = Modifier
                            .fillMaxWidth()
                            .heightIn(min = 52.dp),
                    ) { runElectionLabel() }
                    // This hint appears only while nominations wait for a decision, which is one
                    // of the reasons the button above is disabled.
                    if (election.pending.isNotEmpty()) {
                        Text(
                            tr("Approve or turn down every candidate first."),
                            color = tokens.muted,
                            style = MaterialTheme.typography.bodySmall,
                        )
                    }
                    TextButton(
                        onClick = { cancelNomination(model, election) },
                        enabled = !model.busy,
                    ) { cancelNominationLabel(tokens) }
                } else if (model.list?.canManage == true && election.standing != null) {
                    Text(
                        tr("You're standing, so someone else runs this election."),
                        color = tokens.muted,
                        style = MaterialTheme.typography.bodySmall,
                    )
                }
            }

            "voting" -> {
                // The ballot shows only to eligible users who have not voted yet. Everyone else
                // sees the plain candidate list.
                if (election.eligible && !election.voted) {
                    Text(
                        tr("Choose one. Your vote is secret: nobody, not even the people running it, can see who you voted for."),
                        color = tokens.muted,
                        style = MaterialTheme.typography.bodySmall,
                    )
                    election.approved.forEach { candidate ->
                        Choice(
                            selected = selectedId(selected) == candidate.id,
                            title = candidate.name,
                            subtitle = candidate.statement,
                            onClick = { pickCandidate(candidate, selected) },
                        )
                    }
                    // "none" is the selection value for abstaining. It is compared against the
                    // same state that holds candidate ids.
                    Choice(
                        selected = selectedId(selected) == "none",
                        title = tr("None of these"),
                        subtitle = null,
                        onClick = { pickNone(selected) },
                    )
                    // This button does not cast the vote. It opens the confirmation through
                    // voteOpen, and only once a choice exists.
                    Button(
                        onClick = { voteOpen.value = true },
                        enabled = !model.busy && selectedId(selected) != null,
                        colors = ButtonDefaults.buttonColors(
                            containerColor = tokens.action,
                            contentColor = tokens.onAction,
                        ),
                        modifier = Modifier
                            .fillMaxWidth()
                            .heightIn(min = 52.dp),
                    ) { castVoteLabel() }
                } else {
                    election.approved.forEach { candidate ->
                        CandidateLine(candidate.name, candidate.statement)
                    }
                    // The message turns green only when the user has already voted.
                    Text(
                        when {
                            election.voted -> tr("You've voted. Results appear when voting closes.")
                            // A null className means the whole university, matching the fallback
                            // in the summary row.
                            !election.eligible -> tr(
                                "Only {0} students vote in this one.",
                                election.className ?: tr("the university's"),
                            )
                            else -> ""
                        },
                        color = if (election.voted) tokens.success else tokens.muted,
                    )
                }

                if (election.canRun) {
                    // With turnout present the line shows count, electorate and percentage.
                    // Without it, only the count shows. Missing counts show as 0.
                    Text(
                        election.turnout?.let { bp ->
                            tr(
                                "{0} of {1} have voted ({2}%)",
                                election.votes ?: 0,
                                election.electorate ?: 0,
                                bp,
                            )
                        } ?: tr("{0} have voted", election.votes ?: 0),
                        color = tokens.text,
                    )
                    // Showing results opens the announcement confirmation via announceOpen rather
                    // than acting directly.
                    OutlinedButton(
                        onClick = { announceOpen.value = true },
                        enabled = !model.busy,
                        modifier = Modifier
                            .fillMaxWidth()
                            .heightIn(min = 48.dp),
                    ) { showResultsLabel(tokens) }
                }
            }

            else -> {
                // "None of these" votes count towards the total as well.
                val turnout = election.approved.sumOf { it.votes ?: 0 } + (election.none ?: 0)
                // Clamping to 1 keeps the bar fraction from dividing by zero. With no votes at all
                // every bar shows 0 instead of NaN. With 5 and 2 candidate votes plus 3 "none",
                // total is 10 and the first bar fills half.
                val total = turnout.coerceAtLeast(1)
                // Missing vote counts sort as 0. sortedByDescending is stable, so candidates with
                // equal counts keep the order of election.approved.
                election.approved.sortedByDescending { it.votes ?: 0 }.forEach { candidate ->
                    ResultBar(
                        label = candidate.name + if (candidate.won) " · " + tr(
                            if (election.tie) "tied" else "elected"
                        ) else "",
                        votes = candidate.votes ?: 0,
                        total = total,
                        won = candidate.won,
                    )
                }
                // The "None of these" bar always comes last and is never highlighted as a winner.
                // It shares the same total, so all bars are on one scale.
                ResultBar(
                    label = tr("None of these"),
                    votes = election.none ?: 0,
                    total = total,
                    won = false,
                )
                Text(
                    election.turnout?.let {
                        // Placeholders fill in order: turnout, votes, electorate. For example, 40,
                        // 20 and 50 give "Turnout 40% (20 of 50)".
                        tr(
                            "Turnout {0}% ({1} of {2})",
                            it,
                            election.votes ?: 0,
                            election.electorate ?: 0,
                        )
                    } ?: tr("{0} votes", election.votes ?: 0),
                    color = tokens.muted,
                    style = MaterialTheme.typography.bodySmall,
                )
                // A tie adds this warning below the bars. The suffix above already marks the tied
                // candidates.
                if (election.tie) {
                    Text(
                        tr("It's a tie. The people running elections decide what happens next, such as a second round."),
                        color = tokens.warning,
                        style = MaterialTheme.typography.bodySmall,
                    )
                }
            }
        }
    }
}

@Composable
private fun CandidateLine(name: String, statement: String) {
    Column {
        // The name is always shown, and the statement line follows only when it is not blank.
        Text(name, color = tokens.text, fontWeight = FontWeight.SemiBold)
        if (statement.isNotBlank()) {
            Text(
                statement,
                color = tokens.muted,
                style = MaterialTheme.typography.bodySmall,
            )
        }
    }
}

@Composable
private fun Choice(
    selected: Boolean,
    title: String,
    subtitle: String?,
    onClick: () -> Unit,
) {
    Row(
        modifier = Modifier
            .fillMaxWidth()
            .clip(RoundedCornerShape(12.dp))
            .background(if (selected) tokens.selected.copy(alpha = 0.28f) else tokens.raised)
            .selectable(
                selected = selected,
                onClick = onClick,
                role = Role.RadioButton,
            )
            .padding(12.dp),
        verticalAlignment = Alignment.CenterVertically,
        horizontalArrangement = Arrangement.spacedBy(10.dp),
    ) {
        // onClick is null so the row's selectable handles the tap. The whole row is then one radio
        // target for touch and accessibility.
        RadioButton(selected = selected, onClick = null)
        Column(modifier = Modifier.weight(1f)) {
            Text(
                title,
                color = tokens.text,
                fontWeight = if (selected) FontWeight.SemiBold else FontWeight.Normal,
            )
            // Null or blank subtitles are dropped, as the "None of these" choice passes null.
            if (!subtitle.isNullOrBlank()) {
                Text(subtitle, color = tokens.muted, style = MaterialTheme.typography.bodySmall)
            }
        }
    }
}

/**
 * The selected state holds a candidate id, "none" for abstaining, or null when nothing is chosen
 * yet.
 */
private fun pickCandidate(candidate: Candidate, selected: MutableState<String?>) {
    selected.value = candidate.id
}

private fun pickNone(selected: MutableState<String?>) {
    selected.value = "none"
}

/**
 * A null result means nothing is chosen yet, which keeps the vote button disabled.
 */
private fun selectedId(selected: MutableState<String?>): String? = selected.value

@Composable
private fun ResultBar(label: String, votes: Int, total: Int, won: Boolean) {
    Column(verticalArrangement = Arrangement.spacedBy(4.dp)) {
        Row {
            Text(
                label,
                color = tokens.text,
                fontWeight = if (won) FontWeight.SemiBold else FontWeight.Normal,
                modifier = Modifier.weight(1f),
            )
            Text(
                tr("{0} votes", votes),
                color = tokens.muted,
                style = MaterialTheme.typography.bodySmall,
            )
        }
        // The fraction stays within 0 to 1 because total is at least the sum of all displayed
        // votes.
        LinearProgressIndicator(
            progress = { (votes.toFloat() / total) },
            modifier = Modifier.fillMaxWidth(),
        )
    }
}

/**
 * Withdrawing goes through the same selfNominate call as nominating, with withdraw set to true.
 */
private fun withdrawStanding(model: ElectionsViewModel, election: Election) {
    model.selfNominate(election.id, withdraw = true)
}

private fun openNomination(nominate: MutableState<Boolean>) {
    nominate.value = true
}

/**
 * The draft is cleared before the election is collapsed.
 */
private fun cancelNomination(model: ElectionsViewModel, election: Election) {
    model.updateDraft("")
    model.collapse(election.id)
}

private fun submitNomination(model: ElectionsViewModel, election: Election) {
    model.selfNominate(election.id, withdraw = false)
}

private fun approveCandidate(model: ElectionsViewModel, election: Election, candidate: Candidate) {
    model.decide(election.id, candidate.id, approve = true)
}

private fun declineCandidate(model: ElectionsViewModel, election: Election, candidate: Candidate) {
    model.decide(election.id, candidate.id, approve = false)
}
