/*
 * Renders the elections screen of a university space in Jetpack Compose. What it draws follows an
 * ElectionsViewModel's list, loading, busy, error and notice values, and its action buttons call
 * that model's methods. ElectionsScreen builds a header and a lazy list of ElectionCard rows, and
 * each card picks a nominations, voting or results section from its election's stage string.
 * Dialog visibility lives in remembered MutableState flags that are handed down to child
 * composables, which set them to open a dialog and clear them around the model call. The
 * new-election dialog keeps its form in four states: CreateElectionFields edits them, and
 * CreateElectionCreateButton reads them when tapped.
 */
package app.momentum.spaces

import androidx.activity.compose.BackHandler
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.WindowInsets
import androidx.compose.foundation.layout.safeDrawing
import androidx.compose.foundation.layout.windowInsetsPadding
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Close
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.semantics.SemanticsPropertyReceiver
import androidx.compose.ui.semantics.heading
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.unit.dp
import app.momentum.design.Momentum
import app.momentum.design.MomentumTokens
import app.momentum.design.tr
import androidx.compose.foundation.lazy.LazyListScope
import androidx.compose.foundation.lazy.items
import androidx.compose.material3.Button
import androidx.compose.material3.ButtonDefaults
import app.momentum.account.ElectionList
import app.momentum.design.RoleIcon
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.RowScope
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.ui.draw.clip
import app.momentum.account.Election
import androidx.compose.foundation.selection.selectable
import androidx.compose.material3.LinearProgressIndicator
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.RadioButton
import androidx.compose.ui.semantics.Role
import androidx.compose.ui.text.font.FontWeight
import app.momentum.account.Candidate
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.FlowRow
import androidx.compose.material3.OutlinedTextField
import androidx.compose.runtime.getValue
import androidx.compose.runtime.setValue
import androidx.compose.ui.semantics.selected
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.foundation.layout.ExperimentalLayoutApi
import androidx.compose.material3.FilterChip
import app.momentum.account.UniClass
import app.momentum.design.readableWidth

/**
 * Full-screen elections view. The system back gesture and the close button both call close. The
 * dialogs are composed after the main column, outside its layout, and are driven by the two flags
 * remembered below.
 */
@Composable
fun ElectionsScreen(vm: ElectionsViewModel, close: () -> Unit) {
    val tokens = Momentum.tokens
    BackHandler(onBack = close)
    // showCreate composes the new-election dialog, and showConfirm composes the turn-off
    // confirmation. Both start closed and are set by buttons further down the tree.
    val showCreate = remember { mutableStateOf(false) }
    val showConfirm = remember { mutableStateOf(false) }

    // The background is applied before the insets padding, so its colour fills the whole screen,
    // including the system bar areas, while the content stays inside the safe drawing area.
    Column(
        Modifier
            .fillMaxSize()
            .background(tokens.bg)
            .windowInsetsPadding(WindowInsets.safeDrawing)
            .readableWidth()
    ) {
        Row(
            Modifier.fillMaxWidth().padding(4.dp),
            verticalAlignment = Alignment.CenterVertically,
        ) {
            IconButton(onClick = close, modifier = Modifier.size(48.dp)) {
                closeIconContent(tokens)
            }
            Column(Modifier.weight(1f)) {
                Text(
                    text = tr("Elections"),
                    modifier = Modifier.semantics { titleSemantics(this) },
                    color = tokens.text,
                    style = MaterialTheme.typography.titleLarge,
                )
                // The organisation name appears as a subtitle only when the model has an org.
                vm.org?.let { org ->
                    Text(
                        text = org.name,
                        color = tokens.muted,
                        style = MaterialTheme.typography.bodySmall,
                    )
                }
            }
            // Both checks read the nullable list and compare with == true. While the list is null,
            // because it is loading or has failed, the create button stays hidden. It shows only
            // when elections are on and the user can manage them.
            if (vm.list?.enabled == true && vm.list?.canManage == true) {
                TextButton(
                    onClick = { onCreateClick(showCreate) },
                    modifier = Modifier.heightIn(min = 48.dp),
                ) {
                    createButtonContent(tokens)
                }
            }
        }
        // The error and notice lines are independent. Each shows only when non-null, and both can
        // appear together above the list.
        vm.error?.let {
            Text(
                text = it,
                modifier = Modifier.padding(horizontal = 16.dp, vertical = 4.dp),
                color = tokens.error,
            )
        }
        vm.notice?.let {
            Text(
                text = it,
                modifier = Modifier.padding(horizontal = 16.dp, vertical = 4.dp),
                color = tokens.success,
            )
        }
        val list = vm.list
        // Spinner while loading, or before anything (list or error) has arrived
        if (vm.loading || (list == null && vm.error == null)) {
            Box(Modifier.fillMaxSize(), contentAlignment = Alignment.Center) {
                CircularProgressIndicator(color = tokens.selected)
            }
        } else if (list != null) {
            LazyColumn(
                modifier = Modifier.fillMaxSize(),
                contentPadding = PaddingValues(bottom = 24.dp),
            ) {
                // ElectionsList adds its rows to this LazyColumn's scope. It receives showConfirm,
                // so its turn-off action opens the prompt owned by this screen.
                ElectionsList(vm, list, tokens, showConfirm)
            }
        }
    }

    // CreateElection is composed only while the flag is set. Its remembered form state is dropped
    // when it closes, so the next opening starts again from the initial values.
    if (showCreate.value) {
        CreateElection(vm) { hideCreate(showCreate) }
    }

    if (showConfirm.value) {
        // The confirm button clears the flag and then switches elections off. The dismiss request
        // and Cancel only clear the flag.
        AlertDialog(
            onDismissRequest = { dismissDialog(showConfirm) },
            confirmButton = { ElectionsActionButton(vm, showConfirm, tokens) },
            dismissButton = { DisableDialogDismissButton(showConfirm, tokens) },
            title = { Text(tr("Are you sure?")) },
            text = { Text(tr("This action cannot be undone.")) },
        )
    }
}

/**
 * Marks the receiver as a heading. It takes the receiver explicitly so a semantics block can call
 * it as titleSemantics(this).
 */
internal fun titleSemantics(semantics: SemanticsPropertyReceiver) {
    semantics.heading()
}

/**
 * Sets the flag that ElectionsScreen reads to compose CreateElection.
 */
private fun onCreateClick(state: MutableState<Boolean>) {
    state.value = true
}

@Composable
private fun closeIconContent(tokens: MomentumTokens) {
    Icon(
        imageVector = Icons.Filled.Close,
        contentDescription = tr("Close"),
        tint = tokens.muted,
    )
}

@Composable
private fun createButtonContent(tokens: MomentumTokens) {
    Text(
        text = tr("Create election"),
        color = tokens.selected,
        style = MaterialTheme.typography.bodyMedium,
    )
}

/**
 * Passed to CreateElection as done, so it runs on dismiss and on Cancel, and it is also handed to
 * model.create as its done callback.
 */
private fun hideCreate(state: MutableState<Boolean>) {
    state.value = false
}

/**
 * Closes the turn-off prompt without touching the model.
 */
private fun dismissDialog(state: MutableState<Boolean>) {
    state.value = false
}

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
    // The flag is cleared before model.switch(false), so the prompt closes on the same tap
    // whatever the model does next.
    TextButton(onClick = {
        turnOffOpen.value = false
        model.switch(false)
    }) { TurnOffLabel(tokens) }
}

/** The "New election" button label — a plus icon beside the label. */
@Composable
private fun NewElectionLabel(tokens: MomentumTokens) {
    RoleIcon("create-plus", null, tint = tokens.selected, size = 20.dp)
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
    // Keying by id keeps each ElectionCard's remembered state, such as its open dialogs and vote
    // choice, attached to its own election when the list changes. LazyColumn requires keys to be
    // unique, so ids must not repeat among non-cancelled items. The rows are also emitted when
    // elections are off, below the off card. Example: enabled, with stages nominations, cancelled
    // and voting, gives two cards. If every item is cancelled, only the empty card shows, plus the
    // turn-off action.
    items(elections, key = { it.id }) { election ->
        ElectionCard(model, election)
    }
    // Turning elections off sits under the list, shown when the university can switch.
    if (list.enabled && list.canSwitch) item {
        // This only opens the confirmation owned by ElectionsScreen. The switch itself happens in
        // that dialog's confirm button.
        TextButton(
            onClick = { turnOffOpen.value = true },
            modifier = Modifier.padding(horizontal = 12.dp),
        ) { TurnOffElectionsLabel(tokens) }
    }
}

/** Explains that elections can be turned on, with the action when the uni can. */
@Composable
private fun ElectionsOffCard(
    list: ElectionList,
    tokens: MomentumTokens,
    model: ElectionsViewModel,
) =
    ElectionPanel {
        // Shown as the first item whenever list.enabled is false.
        Text(tr("Elections are off"), color = tokens.text,
            style = MaterialTheme.typography.titleMedium)
        // canSwitch chooses between the explanation with a turn-on button and a plain notice.
        if (list.canSwitch) {
            Text(
                tr("Turn them on to elect class representatives and university-wide posts, such as the boys' and girls' representatives. Students stand, your management approves candidates, everyone votes once in secret, and results publish when voting closes."),
                color = tokens.muted,
            )
            // Calls model.switch(true) directly, with no confirmation, and is disabled while
            // model.busy is true.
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
private fun TurnOffElectionsLabel(tokens: MomentumTokens) =
    Text(tr("Turn off elections"), color = tokens.muted)

/** Empty state: no elections yet, or none here (management points to "New election"). */
@Composable
private fun NoElectionsCard(list: ElectionList, tokens: MomentumTokens) =
    ElectionPanel {
        // Managers are pointed to the New election button in the header, and everyone else gets a
        // neutral line.
        Text(
            if (list.canManage) tr("No elections yet. Tap New election to start one.")
            else tr("No elections right now."),
            color = tokens.muted,
        )
    }

/**
 * The RowScope receiver lets it be used as a TextButton content lambda, which runs in RowScope.
 * The error colour marks the confirming choice of the turn-off prompt.
 */
@Composable
fun RowScope.TurnOffLabel(tokens: MomentumTokens) {
    Text(tr("Turn off"), color = tokens.error)
}

@Composable
fun DisableDialogDismissButton(
    showDisable: MutableState<Boolean>,
    tokens: MomentumTokens,
) {
    // Only clears the flag, which removes the prompt and leaves elections as they are.
    TextButton(onClick = {
        showDisable.value = false
    }) { Text(tr("Cancel"), color = tokens.text) }
}

// ─── Card helper ──────────────────────────────────────────────────────────────

@Composable
private fun ElectionPanel(content: @Composable ColumnScope.() -> Unit) {
    // Modifier order matters here. The outer padding leaves a margin outside the card, clip and
    // background then paint the rounded surface, and the inner padding insets the content from its
    // edges. The content lambda runs in the Column's scope, with 8dp between children.
    val tokens = Momentum.tokens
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
    // Stateful wrapper for one election card. It remembers the card's UI state, draws the body
    // through ElectionCardContent, which only sets these states, and composes the stand, vote and
    // publish dialogs when their flags are set.
    val tokens = Momentum.tokens
    // Despite its name, this flag opens the stand dialog. It is passed on as nominateOpen.
    val expanded = remember { mutableStateOf(false) }
    // Keyed on the election so another election starts with no selection.
    val selectedCandId = remember(election.id) { mutableStateOf<String?>(null) }
    // The vote confirmation and the close-and-publish confirmation each have their own flag, so at
    // most one of each shows per card.
    val showVoteConfirm = remember { mutableStateOf(false) }
    val showPublishConfirm = remember { mutableStateOf(false) }

    ElectionCardContent(
        election = election,
        tokens = tokens,
        model = model,
        selected = selectedCandId,
        nominateOpen = expanded,
        voteOpen = showVoteConfirm,
        announceOpen = showPublishConfirm
    )

    // The note is remembered inside the if, so it is discarded whenever the dialog leaves
    // composition. Stand sends the typed statement, which may be empty, to model.stand, then
    // closes the dialog and clears the note.
    if (expanded.value) {
        val note = remember { mutableStateOf("") }
        AlertDialog(
            onDismissRequest = { expanded.value = false },
            confirmButton = {
                Button(
                    onClick = {
                        model.stand(election, note.value)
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
        // A null selection, "none", or an id not among the approved candidates, is shown as "None
        // of these", and a null id is what gets signed.
        val candName = election.approved.firstOrNull { it.id == selectedCandId.value }?.name ?: tr("None of these")
        // The confirm button maps the none selection to null before model.vote, closes the dialog
        // and clears the selection. That disables the voting section's Vote button until a new
        // choice is made. Cancel closes the dialog but keeps the choice.
        AlertDialog(
            onDismissRequest = { showVoteConfirm.value = false },
            confirmButton = {
                Button(
                    onClick = {
                        model.vote(election, selectedCandId.value?.takeIf { it != "none" })
                        showVoteConfirm.value = false
                        selectedCandId.value = null
                    },
                    colors = ButtonDefaults.buttonColors(containerColor = tokens.action, contentColor = tokens.onAction),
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

    // "Show results" asks first, because closing voting publishes the results.
    if (showPublishConfirm.value) {
        // PublishButton closes the dialog and then calls model.close. Dismissing and Cancel only
        // close it.
        AlertDialog(
            onDismissRequest = { dismissPublish(showPublishConfirm) },
            confirmButton = { PublishButton(model, election, showPublishConfirm, tokens) },
            dismissButton = { PublishCancelButton(showPublishConfirm, tokens) },
            title = { Text(tr("Close voting and publish the results?")) },
            text = { Text(tr("Nobody can vote after this.")) }
        )
    }
}

// Body of an election card: summary row with the stage label, the description,
// and the nomination, voting or results section for the election's stage.
@Composable
private fun ElectionCardContent(
    election: Election,
    tokens: MomentumTokens,
    model: ElectionsViewModel,
    selected: MutableState<String?>,
    voteOpen: MutableState<Boolean>,
    announceOpen: MutableState<Boolean>,
    nominateOpen: MutableState<Boolean>,
) {
    // Everything in the card sits in one ElectionPanel, so each election is a separate rounded
    // surface in the list.
    ElectionPanel {
        Row(verticalAlignment = Alignment.CenterVertically) {
            Column(modifier = Modifier.weight(1f)) {
                Text(
                    election.post,
                    color = tokens.text,
                    style = MaterialTheme.typography.titleMedium,
                )
                Text(
                    election.className ?: tr("Whole university"),
                    color = tokens.muted,
                    style = MaterialTheme.typography.bodySmall,
                )
            }
            // Only the exact strings nominations and voting get the open labels. Any other stage,
            // including an unknown one, is labelled Results and falls into the results branch of
            // the when below.
            val (label, color) = when (election.stage) {
                "nominations" -> tr("Nominations open") to tokens.selected
                "voting" -> tr("Voting open") to tokens.success
                else -> tr("Results") to tokens.muted
            }
            Text(label, color = color, style = MaterialTheme.typography.labelLarge)
        }
        // The description line is skipped when blank, so an empty description leaves no gap.
        if (election.description.isNotBlank()) {
            Text(
                election.description,
                color = tokens.text,
                style = MaterialTheme.typography.bodyMedium,
            )
        }

        when (election.stage) {
            "nominations" -> {
                // During nominations, approved candidates are listed read-only, with their
                // statements.
                election.approved.forEach { candidate ->
                    CandidateLine(candidate.name, candidate.statement)
                }
                if (election.approved.isEmpty()) {
                    Text(
                        tr("No approved candidates yet."),
                        color = tokens.muted,
                        style = MaterialTheme.typography.bodySmall,
                    )
                }

                // Only the three known standing values produce a line. A null or any other value
                // shows nothing.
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

                // Withdraw is offered while the user's nomination is pending or approved. The
                // stand button needs eligibility and no standing at all, so a rejected user is
                // offered neither.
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

                // canRun switches on the management panel. It lets the user review each pending
                // candidate, open voting, and cancel the election. This panel is independent of
                // the user's own standing controls above.
                if (election.canRun) {
                    election.pending.forEach { candidate ->
                        Column(
                            modifier = Modifier
                                .fillMaxWidth()
                                .clip(RoundedCornerShape(14.dp))
                                .background(tokens.raised)
                                .padding(12.dp),
                        ) {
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
                                // Approve and Turn down both go through model.review with the
                                // candidate's id, differing only in the boolean.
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

                    // Example: 2 approved and 1 pending leaves the button disabled and shows the
                    // hint below. 0 pending and 0 approved also disables it, with no hint. 0
                    // pending and 1 approved enables it unless the model is busy.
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
                    if (election.pending.isNotEmpty()) {
                        Text(
                            tr("Approve or turn down every candidate first."),
                            color = tokens.muted,
                            style = MaterialTheme.typography.bodySmall,
                        )
                    }
                    // Cancelling does not depend on pending or approved candidates. It is blocked
                    // only while the model is busy.
                    TextButton(
                        onClick = { cancelNomination(model, election) },
                        enabled = !model.busy,
                    ) { cancelNominationLabel(tokens) }
                } else if (model.list?.canManage == true && election.standing != null) {
                    // Reached by managers who cannot run this election while it has a standing for
                    // them.
                    Text(
                        tr("You're standing, so someone else runs this election."),
                        color = tokens.muted,
                        style = MaterialTheme.typography.bodySmall,
                    )
                }
            }

            "voting" -> {
                // The ballot appears only for an eligible user who has not voted. Everyone else
                // gets the read-only branch.
                if (election.eligible && !election.voted) {
                    Text(
                        tr("Choose one. Your vote is secret: nobody, not even the people running it, can see who you voted for."),
                        color = tokens.muted,
                        style = MaterialTheme.typography.bodySmall,
                    )
                    // Each approved candidate becomes a radio choice compared by id. The extra
                    // none choice stores the literal none, which is turned into null when signing.
                    election.approved.forEach { candidate ->
                        Choice(
                            selected = selectedId(selected) == candidate.id,
                            title = candidate.name,
                            subtitle = candidate.statement,
                            onClick = { pickCandidate(candidate, selected) },
                        )
                    }
                    Choice(
                        selected = selectedId(selected) == "none",
                        title = tr("None of these"),
                        subtitle = null,
                        onClick = { pickNone(selected) },
                    )
                    // This button only opens the confirmation dialog in ElectionCard. It is
                    // enabled once any choice, including none, has been made.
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
                    // Users who cannot vote here, or have already voted, see the candidates
                    // without choices.
                    election.approved.forEach { candidate ->
                        CandidateLine(candidate.name, candidate.statement)
                    }
                    Text(
                        when {
                            // voted is checked first, so a user who has voted reads the voted line
                            // even when not eligible. The ineligible line names the class, or a
                            // university-wide phrase when className is null.
                            election.voted -> tr("You've voted. Results appear when voting closes.")
                            !election.eligible -> tr(
                                "Only {0} students vote in this one.",
                                election.className ?: tr("the university's"),
                            )
                            else -> ""
                        },
                        color = if (election.voted) tokens.success else tokens.muted,
                    )
                }

                // Runners see a live count. Null votes and electorate counts show as 0. When
                // turnout is null, only the vote count line is used.
                if (election.canRun) {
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
                    // Opens the close-and-publish confirmation. Closing happens only from that
                    // dialog.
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
                // coerceAtLeast(1) keeps ResultBar's divisor non-zero. With no votes at all, every
                // bar shows 0/1, which is empty. Example: approved votes 3 and 5 with none 2 give
                // a sum of 10 and bars of 0.3, 0.5 and 0.2.
                val total = turnout.coerceAtLeast(1)
                // Candidates are ordered by votes, highest first, with null counted as 0.
                // sortedByDescending is stable, so equal counts keep their order from the list.
                // When election.tie is set, every winning candidate's suffix reads tied instead of
                // elected.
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
                // The none bar always comes last and is never drawn as a winner.
                ResultBar(
                    label = tr("None of these"),
                    votes = election.none ?: 0,
                    total = total,
                    won = false,
                )
                // This line uses the election's own turnout and vote fields, not the sum computed
                // above. Without turnout, it shows only the vote count.
                Text(
                    election.turnout?.let {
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
                // The tie warning appears below the results whenever the tie flag is set.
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

/**
 * Shows a bold name and, only when not blank, the statement under it.
 */
@Composable
private fun CandidateLine(name: String, statement: String) {
    val tokens = Momentum.tokens
    Column {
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

/**
 * One ballot option. The whole row is selectable with the radio-button role. The RadioButton gets
 * a null onClick, so the row is the only click target and is read as a single radio item. A
 * selected row gets a 28 percent tint of the selected colour.
 */
@Composable
private fun Choice(
    selected: Boolean,
    title: String,
    subtitle: String?,
    onClick: () -> Unit,
) {
    val tokens = Momentum.tokens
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
        RadioButton(selected = selected, onClick = null)
        Column(modifier = Modifier.weight(1f)) {
            Text(
                title,
                color = tokens.text,
                fontWeight = if (selected) FontWeight.SemiBold else FontWeight.Normal,
            )
            if (!subtitle.isNullOrBlank()) {
                Text(subtitle, color = tokens.muted, style = MaterialTheme.typography.bodySmall)
            }
        }
    }
}

/**
 * Stores the candidate id as the card's current choice.
 */
private fun pickCandidate(candidate: Candidate, selected: MutableState<String?>) {
    selected.value = candidate.id
}

/**
 * Stores the literal none. ElectionCard turns it into a null vote when signing.
 */
private fun pickNone(selected: MutableState<String?>) {
    selected.value = "none"
}

/**
 * Reads the state's value. Calling it during composition makes the reading composable recompose
 * when the choice changes.
 */
private fun selectedId(selected: MutableState<String?>): String? = selected.value

/**
 * One results row: a label with its vote count, then a bar filled to votes divided by total.
 * Callers pass a total of at least 1.
 */
@Composable
private fun ResultBar(label: String, votes: Int, total: Int, won: Boolean) {
    val tokens = Momentum.tokens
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
        // The progress is a lambda and is read when drawn. It stays within 0 to 1 while votes does
        // not exceed total, which holds for the caller's sums.
        LinearProgressIndicator(
            progress = { (votes.toFloat() / total) },
            modifier = Modifier.fillMaxWidth(),
        )
    }
}

/**
 * Backs the Withdraw button by passing the election to model.withdraw.
 */
private fun withdrawStanding(model: ElectionsViewModel, election: Election) {
    model.withdraw(election)
}

private fun openNomination(nominate: MutableState<Boolean>) {
    nominate.value = true
}

/** The card's cancel button cancels the election. */
private fun cancelNomination(model: ElectionsViewModel, election: Election) {
    model.cancel(election)
}

/**
 * Backs the open-for-voting button by calling model.openVoting for this election.
 */
private fun submitNomination(model: ElectionsViewModel, election: Election) {
    model.openVoting(election)
}

/**
 * Approving passes true to model.review, and declineCandidate below passes false, both with the
 * candidate's id.
 */
private fun approveCandidate(model: ElectionsViewModel, election: Election, candidate: Candidate) {
    model.review(election, candidate.id, true)
}

private fun declineCandidate(model: ElectionsViewModel, election: Election, candidate: Candidate) {
    model.review(election, candidate.id, false)
}

@Composable private fun RowScope.VoteLabel(tokens:MomentumTokens) { Text(tr("Vote"), color=tokens.selected) }
@Composable private fun VoteCancelButton(confirm: MutableState<Boolean>, tokens:MomentumTokens) {
    TextButton({ confirm.value = false }) { Text(tr("Cancel"), color=tokens.text) }
}

/**
 * Closes the publish confirmation without calling the model.
 */
private fun dismissPublish(confirm: MutableState<Boolean>) { confirm.value = false }

/**
 * The flag is cleared first, then model.close runs for the election shown in this card.
 */
@Composable private fun PublishButton(model: ElectionsViewModel, election: Election, confirm: MutableState<Boolean>, tokens:MomentumTokens) {
    TextButton({
        confirm.value = false
        model.close(election)
    }) { Text(tr("Close and publish"), color=tokens.selected) }
}

@Composable private fun PublishCancelButton(confirm: MutableState<Boolean>, tokens:MomentumTokens) {
    TextButton({ confirm.value = false }) { Text(tr("Cancel"), color=tokens.text) }
}

/**
 * Label of the custom post chip. In the chip list, its value is the empty string.
 */
private val CUSTOM_POST_LABEL = "Other post"

/**
 * Form fields for creating an election: post chips (the given posts plus a custom one),
 * the custom post name, the class choice and the description.
 */
@Composable
private fun CreateElectionFields(
    posts: List<String>,
    tokens: MomentumTokens,
    model: ElectionsViewModel,
    otherPost: MutableState<Boolean>,
    post: MutableState<String>,
    classId: MutableState<String?>,
    descriptionState: MutableState<String>,
) {
    // These are property delegates, so reading and writing the vars goes straight to the caller's
    // MutableStates. CreateElection's withClass and the create button therefore see every edit.
    var otherPostSelected by otherPost
    var selectedPost by post
    var selectedClass by classId
    var description by descriptionState
    Column(
        verticalArrangement = Arrangement.spacedBy(8.dp),
    ) {
        FlowRow(
            horizontalArrangement = Arrangement.spacedBy(6.dp),
            verticalArrangement = Arrangement.spacedBy(6.dp),
        ) {
            // An empty value stands for the custom post.
            (posts.map { it to tr(it) } + ("" to tr(CUSTOM_POST_LABEL)))
                .forEach { (value, label) ->
                    val selected = if (value.isEmpty()) otherPostSelected else {
                        // A given post's chip is selected only while the custom chip is off and
                        // the stored post equals its value.
                        !otherPostSelected && selectedPost == value
                    }
                    Box(
                        modifier = Modifier
                            .heightIn(min = 36.dp)
                            .clip(RoundedCornerShape(50))
                            .background(if (selected) tokens.selected else tokens.raised)
                            .clickable {
                                // Choosing the custom chip empties the stored post, so the name
                                // field starts blank and the create button stays disabled until a
                                // name is typed. The chosen class is kept.
                                if (value.isEmpty()) {
                                    otherPostSelected = true
                                    selectedPost = ""
                                } else {
                                    // Any given post other than the first clears the class.
                                    // Example: Class representative with a class chosen, then
                                    // tapping Girls' representative, sets the class to null, and
                                    // going back requires picking it again. posts must not be
                                    // empty, since posts[0] is read.
                                    otherPostSelected = false
                                    selectedPost = value
                                    if (value != posts[0]) selectedClass = null
                                }
                            }
                            .semantics { this.selected = selected }
                            .padding(horizontal = 12.dp),
                        contentAlignment = Alignment.Center,
                    ) {
                        Text(
                            label,
                            color = if (selected) tokens.onAction else tokens.text,
                            style = MaterialTheme.typography.labelMedium,
                        )
                    }
                }
        }
        if (otherPostSelected) {
            // Shown only for a custom post. The name is cut to 80 characters as it is typed.
            OutlinedTextField(
                value = selectedPost,
                onValueChange = { selectedPost = it.take(80) },
                modifier = Modifier.fillMaxWidth(),
                label = { Text(tr("Post name (max 80 characters)")) },
                singleLine = true,
            )
        }
        // The class section appears for the first post and for a custom post. The hint says a
        // class is needed for the first post and optional for a custom one.
        if (selectedPost == posts[0] || otherPostSelected) {
            Text(
                text = tr(
                    if (selectedPost == posts[0])
                        "Which class? Its students stand and vote."
                    else "For one class, choose it; leave it empty for the whole university.",
                ),
                color = tokens.muted,
                style = MaterialTheme.typography.bodySmall,
            )
            // Tapping a chip stores its id. The picker lists model.classes as read on each
            // composition.
            ClassPicker(
                classes = model.classes,
                selectedId = selectedClass,
                onSelected = { selectedClass = it.id },
            )
        } else {
            // The other given posts are elected across the whole university.
            Text(
                text = tr("The whole university's students stand and vote. Who may stand (for example only girls for the girls' representative) is your college's rule: you approve each candidate."),
                color = tokens.muted,
                style = MaterialTheme.typography.bodySmall,
            )
        }
        // The description is cut to 500 characters as it is typed and is sent as entered.
        OutlinedTextField(
            value = description,
            onValueChange = { description = it.take(500) },
            modifier = Modifier.fillMaxWidth(),
            label = { Text(tr("Description")) },
            minLines = 2,
        )
    }
}

private fun setElectionCardFirst(state: MutableState<String?>, slotId: String) {
    state.value = slotId
}

private fun setElectionCardSecond(state: MutableState<String?>, slotId: String) {
    state.value = slotId
}

/**
 * Create button for the new-election form. question holds the post, firstOption the class id,
 * secondOption the description, validPoll whether a class applies, and seededQuestions the offered
 * posts.
 */
@Composable
fun CreateElectionCreateButton(
    model: ElectionsViewModel,
    validPoll: Boolean,
    onClose: () -> Unit,
    seededQuestions: List<String>,
    question: MutableState<String>,
    firstOption: MutableState<String?>,
    secondOption: MutableState<String>,
    tokens: MomentumTokens,
) {
    // Reading both values during composition makes enabled recompute on every edit.
    val q = question.value
    val first = firstOption.value
    // The remembered lambda reads each state's value at tap time, so the latest edits are sent.
    // validPoll is a key because it is captured as a plain value. When validPoll is false, a null
    // class id is sent.
    val onCreate = remember(model, validPoll, onClose) {
        {
            model.create(
                post = question.value,
                classId = if (validPoll) firstOption.value else null,
                description = secondOption.value,
                done = onClose,
            )
        }
    }
    // Example: post Class representative with no class is disabled. A custom post with a name and
    // no class is enabled and is sent without a class. A blank post, or a busy model, is always
    // disabled.
    TextButton(
        onClick = onCreate,
        enabled = !model.busy && q.isNotBlank() &&
            (q != seededQuestions[0] || first != null),
        content = {
            Text(
                text = "Create".tr(),
                color = tokens.selected,
            )
        },
    )
}

@Composable
fun CreateElectionCancelButton(onClose: () -> Unit, tokens: MomentumTokens) {
    // Calls onClose only, which in CreateElection is done, so nothing is sent.
    TextButton(
        onClick = onClose,
        content = { Text(text = "Cancel".tr(), color = tokens.text) },
    )
}

private fun setCreateElectionFirst(state: MutableState<String>, slotId: String) {
    state.value = slotId
}

private fun setCreateElectionSecond(state: MutableState<String?>, slotId: String) {
    state.value = slotId
}

private fun setCreateElectionThird(state: MutableState<String>, slotId: String) {
    state.value = slotId
}

// Dialog texts and button labels of the election card.

@Composable
private fun StandDialogTitle(election: Election) {
    // The post name goes into the stand dialog's title.
    Text(tr("Stand for {0}", election.post))
}

/** The statement a candidate stands with, cut to 600 characters as it is typed. */
@Composable
private fun StandDialogText(note: MutableState<String>) {
    OutlinedTextField(
        value = note.value,
        onValueChange = { note.value = it.take(600) },
        modifier = Modifier.fillMaxWidth(),
        label = { Text(tr("Your statement")) },
        minLines = 3,
    )
}

@Composable
private fun VoteDialogTitle(candName: String) {
    // candName is the chosen candidate's name, or the none-of-these fallback worked out in
    // ElectionCard.
    Text(tr("Vote for {0}?", candName))
}

@Composable
private fun VoteDialogText() {
    Text(tr("Your vote is secret, and you can vote only once."))
}

@Composable
private fun withdrawStandingLabel(tokens: MomentumTokens) {
    Text(tr("Withdraw"), color = tokens.muted)
}

@Composable
private fun nominateLabel(tokens: MomentumTokens) {
    Text(tr("Stand for this"), color = tokens.text)
}

@Composable
private fun approveLabel(tokens: MomentumTokens) {
    Text(tr("Approve"), color = tokens.selected)
}

@Composable
private fun declineLabel(tokens: MomentumTokens) {
    Text(tr("Turn down"), color = tokens.muted)
}

/**
 * Has no colour argument, since the filled button behind it sets the content colour.
 */
@Composable
private fun runElectionLabel() {
    Text(tr("Open the election for voting"))
}

@Composable
private fun cancelNominationLabel(tokens: MomentumTokens) {
    Text(tr("Cancel this election"), color = tokens.muted)
}

@Composable
private fun castVoteLabel() {
    Text(tr("Vote"))
}

@Composable
private fun showResultsLabel(tokens: MomentumTokens) {
    Text(tr("Close voting and publish results"), color = tokens.text)
}

/** The posts offered when creating an election; the first is elected per class. */
private val ELECTION_POSTS = listOf("Class representative", "Boys' representative", "Girls' representative")

/** The new-election dialog: the post, its class where it takes one, and a description. */
@Composable
private fun CreateElection(model: ElectionsViewModel, done: () -> Unit) {
    // The form starts on the first post, custom off, no class and an empty description. Because
    // the dialog is composed only while open, each opening resets these values.
    val tokens = Momentum.tokens
    val otherPost = remember { mutableStateOf(false) }
    val post = remember { mutableStateOf(ELECTION_POSTS[0]) }
    val classId = remember { mutableStateOf<String?>(null) }
    val description = remember { mutableStateOf("") }
    // Only the class representative and a custom post take a class.
    val withClass = otherPost.value || post.value == ELECTION_POSTS[0]
    // Dismissing calls done without creating anything. The fields sit in a scrolling column, so a
    // long class list or description stays reachable inside the dialog.
    AlertDialog(
        onDismissRequest = done,
        title = { Text(tr("New election")) },
        text = {
            Column(Modifier.verticalScroll(rememberScrollState())) {
                // CreateElectionFields edits the same four states that the create button reads
                // below.
                CreateElectionFields(ELECTION_POSTS, tokens, model, otherPost, post, classId, description)
            }
        },
        confirmButton = {
            CreateElectionCreateButton(model, withClass, done, ELECTION_POSTS, post, classId, description, tokens)
        },
        dismissButton = { CreateElectionCancelButton(done, tokens) },
    )
}

/** Class chips; the chip whose id is [selectedId] shows as selected and a tap hands its class to [onSelected]. */
@OptIn(ExperimentalLayoutApi::class)
@Composable
internal fun ClassPicker(classes: List<UniClass>, selectedId: String?, onSelected: (UniClass) -> Unit) {
    // Chips wrap onto new lines. A chip is selected when its id equals selectedId, so a null
    // selectedId selects none. Labels are limited to one line.
    FlowRow(horizontalArrangement = Arrangement.spacedBy(6.dp), verticalArrangement = Arrangement.spacedBy(6.dp)) {
        classes.forEach { c ->
            FilterChip(
                selected = c.id == selectedId,
                onClick = { onSelected(c) },
                label = { Text(c.name, maxLines = 1) },
                modifier = Modifier.heightIn(min = 40.dp),
            )
        }
    }
}
