/*
 * Builds the Compose People screen from the state in PeopleViewModel. A row of pills switches the
 * one LazyColumn between the people list and the numbered import steps. Banners for activation
 * slips and for lost codes sit above that content, and a notice line sits below the list.
 * Destructive actions never run directly: askFor stores a question with its action in shared
 * state, an AlertDialog shows it, and Continue runs the action and then clears the state. The
 * import steps get a template or kit, choose or paste a CSV, and then show the check result, with
 * problems listed by row.
 */
package app.momentum.spaces

import androidx.activity.compose.BackHandler
import androidx.compose.foundation.background
import androidx.compose.foundation.horizontalScroll
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.rememberScrollState
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.semantics.LiveRegionMode
import androidx.compose.ui.semantics.heading
import androidx.compose.ui.semantics.liveRegion
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.unit.dp
import app.momentum.design.MomentumTheme
import app.momentum.design.RoleIcon
import app.momentum.design.tr
import java.io.File
import androidx.compose.foundation.lazy.LazyListScope
import androidx.compose.foundation.lazy.items
import androidx.compose.runtime.MutableState
import app.momentum.account.OnboardedPerson
import app.momentum.design.MomentumTokens
import androidx.compose.material3.FilterChip
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.ScrollableTabRow
import androidx.compose.material3.Tab
import androidx.compose.ui.graphics.Color
import app.momentum.account.UniClass
import app.momentum.design.Momentum
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.ui.draw.clip
import androidx.compose.ui.text.font.FontFamily
import androidx.compose.ui.text.font.FontWeight
import java.text.DateFormat
import java.util.Date
import androidx.compose.foundation.layout.RowScope
import app.momentum.account.ClassRef
import androidx.compose.foundation.border
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.lazy.LazyItemScope
import app.momentum.account.ImportCheck
import android.content.ActivityNotFoundException
import android.net.Uri
import androidx.activity.compose.rememberLauncherForActivityResult
import androidx.activity.result.contract.ActivityResultContracts
import app.momentum.account.RowProblem
import androidx.compose.foundation.clickable
import androidx.compose.material3.Button
import androidx.compose.material3.ButtonDefaults
import androidx.compose.ui.semantics.selected
import androidx.compose.material3.AlertDialog

/**
 * Draws the screen from vm: a header, a list whose body depends on vm.tab, an optional notice
 * under the list, and a dialog whenever pending holds a question. previewModel may be null, and
 * then the slips and download buttons do nothing when clicked.
 */
@Composable
fun PeopleScreen(
    vm: PeopleViewModel,
    previewModel: FilePreviewViewModel? = null,
    onBack: () -> Unit,
) {
    // Read once here and passed down to the dialog buttons, which take the tokens as a parameter.
    val tokens = Momentum.tokens
    // A destructive action waiting on its typed confirmation.
    val pending = remember { mutableStateOf<Pair<String, () -> Unit>?>(null) }
    // The delegated read makes the dialog below recompose when a question is set or cleared.
    // Writes go through pending itself, which is handed to askFor and to the dialog buttons.
    val pendingAction by pending

    // Opens a file in the preview viewer, labelled as coming from My Uni.
    fun show(file: File, mimeType: String) {
        // The file's own name becomes the preview title. With no previewModel the call is skipped.
        previewModel?.open(PreviewSource.Local(file, file.name, mimeType, tr("My Uni")))
    }

    // While slips are showing, a system back press calls vm.dismissSlips and the screen stays.
    // Only with no slips does back leave through onBack.
    BackHandler {
        if (vm.slips != null) vm.dismissSlips() else onBack()
    }
    Column(Modifier.fillMaxSize().background(tokens.bg)) {
        Row(verticalAlignment = Alignment.CenterVertically) {
            TextButton(onBack) {
                RoleIcon("back", tr("Back to My Uni"), tint = tokens.text)
            }
            Text(
                tr("People"),
                modifier = Modifier.semantics { heading() },
                color = tokens.text,
                style = MaterialTheme.typography.titleLarge,
            )
        }
        // weight(1f) gives the list the space between the header and the notice, so the notice
        // stays pinned at the bottom.
        LazyColumn(
            Modifier.weight(1f).fillMaxWidth(),
            contentPadding = PaddingValues(bottom = 24.dp),
        ) {
            item {
                // The pills scroll sideways rather than wrap when they don't fit the width.
                Row(
                    Modifier
                        .horizontalScroll(rememberScrollState())
                        .padding(horizontal = 16.dp, vertical = 4.dp),
                    horizontalArrangement = Arrangement.spacedBy(8.dp),
                    verticalAlignment = Alignment.Top,
                ) {
                    // Tab ids are plain strings and must match the when on vm.tab below: "import"
                    // shows the import steps, and any other value, "people" included, shows the
                    // people list. Keying remember on vm and id keeps one click lambda per pill
                    // across recompositions.
                    listOf("people" to tr("Everyone"), "import" to tr("Import people")).forEach { (id, label) ->
                        Pill(label, vm.tab == id, remember(vm, id) { { vm.tab = id } })
                    }
                }
            }
            // Activation slips: shown once, deleted on close.
            vm.slips?.let { slips ->
                item {
                    // Appears only while vm.slips is non-null, above whichever tab is open.
                    Panel {
                        Text(
                            tr("Activation slips ready"),
                            color = tokens.text,
                            style = MaterialTheme.typography.titleMedium,
                        )
                        Text(
                            tr("Each slip has the person's Momentum ID, a one-time code and a QR code. Print them now: Momentum keeps only a fingerprint of each code, so they can't be shown again. Close this screen and the file is deleted from this phone."),
                            color = tokens.muted,
                            style = MaterialTheme.typography.bodySmall,
                        )
                        // Hands the slips file to the preview viewer as a PDF. The lambda is
                        // remembered per previewModel and slips file, so a new file gets a fresh
                        // callback.
                        Primary(
                            tr("Download slips (PDF)"),
                            onClick = remember(previewModel, slips) {
                                { show(slips, "application/pdf") }
                            },
                        )
                    }
                }
            }
            // Accounts that exist but never received their codes: steering to re-issue
            // the codes, not back into the import.
            if (vm.codesLost) {
                // Appears only while vm.codesLost is true, whichever tab is open.
                item {
                    Panel {
                        Text(
                            tr("Codes needed"),
                            color = tokens.text,
                            style = MaterialTheme.typography.titleMedium,
                        )
                        Text(
                            tr("The accounts are made, but their codes were lost on the way. New codes replace them; nothing else changes."),
                            color = tokens.muted,
                            style = MaterialTheme.typography.bodySmall,
                        )
                        // Disabled while vm.busy. It makes the same no-argument reissue call as
                        // the everyone-waiting button in ClassBar, and unlike that button it asks
                        // no confirmation first.
                        Primary(
                            tr("Make new codes for everyone waiting"),
                            !vm.busy,
                            remember(vm) { { vm.reissue() } },
                        )
                    }
                }
            }
            // Both branches add items to the same LazyColumn. The import steps get show for their
            // downloads, and the people list gets askFor so that its destructive buttons go
            // through the dialog.
            when (vm.tab) {
                "import" -> importItems(vm, ::show)
                else -> peopleItems(vm, askFor(pending))
            }
        }
        // The notice is an assertive live region, so screen readers announce each new notice at
        // once. A null notice removes the line.
        vm.notice?.let { status ->
            Text(
                status,
                modifier = Modifier
                    .fillMaxWidth()
                    .semantics { liveRegion = LiveRegionMode.Assertive }
                    .padding(horizontal = 16.dp, vertical = 8.dp),
                color = tokens.warning,
                style = MaterialTheme.typography.bodySmall,
            )
        }
    }

    // The first value is the question to confirm. The action runs only on confirm, and
    // dismissing clears it without running.
    pendingAction?.let { (wanted, action) ->
        AlertDialog(
            onDismissRequest = { dismissAsk(pending) },
            confirmButton = { AskConfirmButton(action, pending, tokens) },
            dismissButton = { AskDismissButton(pending, tokens) },
            text = { AskText(wanted) },
        )
    }
}

// Opens the confirmation dialog with a question and the action to run once confirmed.
private fun askFor(ask: MutableState<Pair<String, () -> Unit>?>): (String, () -> Unit) -> Unit =
    { text, action -> ask.value = text to action }

// Closes the confirmation dialog without running its action.
private fun dismissAsk(ask: MutableState<Pair<String, () -> Unit>?>) {
    ask.value = null
}

@Composable
private fun AskText(text: String) {
    Text(text)
}

@Composable
private fun AskConfirmButton(action: () -> Unit, ask: MutableState<Pair<String, () -> Unit>?>, t: MomentumTokens) {
    // The action runs first and the question is cleared afterwards, so the dialog closes after
    // every Continue.
    TextButton(onClick = { action(); ask.value = null }) { Text(tr("Continue"), color = t.selected) }
}

@Composable
private fun AskDismissButton(ask: MutableState<Pair<String, () -> Unit>?>, t: MomentumTokens) {
    // Clears the same state as dismissAsk; the stored action is dropped without running.
    TextButton(onClick = { ask.value = null }) { Text(tr("Not now"), color = t.text) }
}

/**
 * Adds the people list: a heading, a message when vm.shown() is empty, up to 400 person rows and a
 * count of the rest. For example, 950 shown people give 400 rows followed by "+550".
 */
private fun LazyListScope.peopleItems(vm: PeopleViewModel, ask: (String, () -> Unit) -> Unit) {
    item { Text(tr("People")) }
    // shown() is called once, so the empty check, the rows and the overflow count all use the same
    // list.
    val shown = vm.shown()
    if (shown.isEmpty()) {
        item { Text(tr("No people yet")) }
    }
    // Only the first 400 people are listed; the rest is summarised below.
    items(shown.take(400), key = personKey) { person ->
        PersonRow(person, vm, ask)
    }
    if (shown.size > 400) {
        item { Text("+${shown.size - 400}") }
    }
}

/**
 * Every edit keeps only the first 60 characters, so a longer paste is cut short, not refused.
 */
@Composable
private fun SearchBar(m: PeopleViewModel) {
    OutlinedTextField(
        value = m.search,
        onValueChange = { m.search = it.take(60) },
        singleLine = true,
        modifier = Modifier.fillMaxWidth(),
    )
}

@Composable
private fun StatusTabs(m: PeopleViewModel, tabs: List<Pair<String, String>>) {
    // indexOfFirst gives -1 when m.status matches no tab, and coerceAtLeast(0) then underlines the
    // first tab even though no Tab's selected flag is true.
    ScrollableTabRow(
        selectedTabIndex = tabs.indexOfFirst { it.first == m.status }.coerceAtLeast(0),
        edgePadding = 0.dp,
        containerColor = Color.Transparent,
    ) {
        tabs.forEach { (id, label) ->
            Tab(
                selected = m.status == id,
                onClick = { m.status = id },
                text = { Text(label) },
            )
        }
    }
}

/** Class filter chips and the reissue buttons; each reissue asks [confirm] before it runs. */
@Composable
private fun ClassBar(m: PeopleViewModel, classes: List<UniClass>, waiting: Int, confirm: (String, () -> Unit) -> Unit) {
    val tokens = Momentum.tokens
    // selected is null both when there is no filter and when classFilter names an id missing from
    // classes. In either case the All chip is on and the class reissue button is hidden.
    val selected = classes.firstOrNull { it.id == m.classFilter }

    Row(
        modifier = Modifier.fillMaxWidth(),
        verticalAlignment = Alignment.CenterVertically,
        horizontalArrangement = Arrangement.spacedBy(8.dp),
    ) {
        FilterChip(
            selected = selected == null,
            onClick = { m.classFilter = null },
            label = { Text(tr("All classes")) },
        )
        // Each chip writes its class id to m.classFilter, and a chip is on only when that id
        // matches.
        classes.forEach { uc ->
            FilterChip(
                selected = uc.id == m.classFilter,
                onClick = { m.classFilter = uc.id },
                label = { Text(uc.name) },
            )
        }
    }
    Row(horizontalArrangement = Arrangement.spacedBy(8.dp)) {
        // The per-class reissue button exists only while a listed class is selected.
        if (selected != null) {
            OutlinedButton(onClick = {
                confirm(tr("New codes for everyone waiting in {0}? Their earlier slips stop working at once.", selected.name)) {
                    m.reissue(classId = selected.id)
                }
            }) {
                Text(tr("New codes for this class"), color = tokens.selected)
            }
        }
        OutlinedButton(onClick = {
            confirm(tr("New codes for all {0} people still waiting? Their earlier slips stop working at once.", waiting)) {
                m.reissue()
            }
        }) {
            Text(tr("New codes for everyone waiting"), color = tokens.selected)
        }
    }
}

/**
 * noPeopleYet needs m.people to be empty and the status filter to be anything but "cancelled". An
 * empty list under the cancelled filter therefore still reads "No one matches." and gets no import
 * hint.
 */
@Composable private fun emptyState(m: PeopleViewModel) {
    val noPeopleYet = m.people.isEmpty() && m.status != "cancelled"
    Panel {
        Text(
            tr(if (noPeopleYet) "No one yet. Import your college's list to make their Momentum IDs." else "No one matches."),
            color = Momentum.tokens.muted,
        )
    }
}

// Rows are keyed by user id.
private val personKey: (OnboardedPerson) -> Any = { it.userId }

@Composable private fun showingLimitNote(list: List<OnboardedPerson>) {
    // The 400 is fixed text and list.size fills {0}, to match the take(400) cap in peopleItems.
    Text(tr("Showing 400 of {0}. Search to find others.", list.size), Modifier.padding(16.dp), color = Momentum.tokens.muted)
}

// Draws one person's row: name, roll and ids, roles and classes, a status line,
// and the actions for a pending code.
@Composable
private fun PersonRow(person: OnboardedPerson, model: PeopleViewModel, confirm: (String, () -> Unit) -> Unit) {
    val t = Momentum.tokens
    Column(
        modifier = Modifier
            .fillMaxWidth()
            .padding(horizontal = 16.dp, vertical = 4.dp)
            .clip(RoundedCornerShape(16.dp))
            .background(t.surface)
            .padding(12.dp),
        verticalArrangement = Arrangement.spacedBy(2.dp),
    ) {
        Row(verticalAlignment = Alignment.CenterVertically) {
            // The weight lets the name column take the free width, so the status pill sits at the
            // right edge.
            Column(Modifier.weight(1f)) {
                Text(person.name, color = t.text, style = MaterialTheme.typography.bodyLarge, fontWeight = FontWeight.Medium)
                Text(
                    listOfNotNull(person.rollNo, person.activeId).joinToString(" · "),
                    color = t.muted, style = MaterialTheme.typography.labelMedium, fontFamily = FontFamily.Monospace,
                )
            }
            // "active" and "cancelled" map directly. Any other status, "pending" included, shows
            // Waiting when the code is usable and Code expired when it is not.
            val (label, color) = when (person.status) {
                "active" -> tr("Activated") to t.success
                "cancelled" -> tr("Cancelled") to t.muted
                else -> if (person.codeUsable) tr("Waiting") to t.selected else tr("Code expired") to t.warning
            }
            // The pill's background is its label colour at 14% alpha, so each status keeps a
            // matching tint.
            Box(
                Modifier
                    .clip(RoundedCornerShape(50))
                    .background(color.copy(alpha = 0.14f))
                    .padding(horizontal = 10.dp, vertical = 4.dp),
            ) { Text(label, color = color, style = MaterialTheme.typography.labelMedium) }
        }

        // Known role ids become their labels through roleText; unknown ids appear unchanged.
        val rolePart = person.roles.joinToString(", ") { roleText(it) }
        val classPart = person.classes.joinToString(", ") { it.label }
        Text(
            listOf(rolePart, classPart).filter { it.isNotBlank() }.joinToString(" · "),
            color = t.muted,
            style = MaterialTheme.typography.bodySmall,
        )

        // The plain-language state behind the status pill.
        when {
            // activatedAt is used as epoch milliseconds for Date. The !! relies on the null check
            // in the same condition.
            person.status == "active" && person.activatedAt != null ->
                Text(
                    tr("Activated {0}", DateFormat.getDateInstance(DateFormat.MEDIUM).format(Date(person.activatedAt!!))),
                    color = t.muted, style = MaterialTheme.typography.bodySmall,
                )
            // Formatted with DateFormat.MEDIUM in the device's default locale. A usable code with
            // a null expiry falls through every case below.
            person.status == "pending" && person.codeUsable && person.codeExpiresAt != null ->
                Text(
                    tr("Code works until {0}", DateFormat.getDateInstance(DateFormat.MEDIUM).format(Date(person.codeExpiresAt!!))),
                    color = t.muted, style = MaterialTheme.typography.bodySmall,
                )
            // Catches every pending row whose code is no longer usable. A usable code whose
            // codeExpiresAt is null gets no status line.
            person.status == "pending" && !person.codeUsable ->
                Text(
                    tr("This code no longer works (expired, used or too many wrong tries). Make a new one."),
                    color = t.warning, style = MaterialTheme.typography.bodySmall,
                )
        }

        // Both actions exist only on "pending" rows and are disabled while model.busy. Each goes
        // through confirm, so nothing changes before Continue.
        if (person.status == "pending") {
            Row(verticalAlignment = Alignment.Top, horizontalArrangement = Arrangement.spacedBy(4.dp)) {
                // heightIn(min = 48.dp) keeps each text button at least 48 dp tall as a touch
                // target.
                TextButton(
                    onClick = {
                        confirmNewCode(confirm, person, model)
                    },
                    enabled = !model.busy,
                    modifier = Modifier.heightIn(min = 48.dp),
                ) {
                    // The button reads Resend, but its action is confirmNewCode, which calls
                    // model.reissue(person) after confirmation.
                    Text(tr("Resend"), color = t.selected)
                }
                TextButton(
                    onClick = {
                        confirmCancel(confirm, person, model)
                    },
                    enabled = !model.busy,
                    modifier = Modifier.heightIn(min = 48.dp),
                ) {
                    Text(tr("Cancel"), color = t.muted)
                }
            }
        }
    }
}

/**
 * Wraps roleLabel so that joinToString receives a CharSequence.
 */
private fun roleText(role: String): CharSequence = roleLabel(role)

// Class names carry a " · " suffix; only the part before it is shown.
private fun className(ref: ClassRef): CharSequence = ref.name.substringBefore(" · ")

private fun confirmNewCode(
    confirm: (String, () -> Unit) -> Unit,
    person: OnboardedPerson,
    model: PeopleViewModel,
) {
    // person.name fills {0}. model.reissue(person) is stored as the dialog's action and runs only
    // on Continue.
    confirm(tr("A new code for {0}? Their earlier slip stops working at once.", person.name)) {
        model.reissue(person)
    }
}

@Composable
private fun RowScope.NewCodeLabel(tokens: MomentumTokens) {
    // Drawn in tokens.selected, the same colour as the row's Resend text.
    Text(tr("New code"), color = tokens.selected)
}

private fun confirmCancel(
    confirm: (String, () -> Unit) -> Unit,
    person: OnboardedPerson,
    model: PeopleViewModel,
) {
    confirm(
        tr(
            "Cancel {0}'s account? Their details are deleted and the ID can never be used. Do this only if they shouldn't have an account.",
            person.name,
        ),
    ) {
        // Stored as the dialog's action; Not now or dismissing the dialog drops it without calling
        // model.cancel.
        model.cancel(person)
    }
}

@Composable
private fun RowScope.CancelAccountLabel(tokens: MomentumTokens) {
    // Drawn in tokens.error, unlike the muted Cancel text in PersonRow.
    Text(tr("Cancel account"), color = tokens.error)
}

/**
 * Always adds the first two step panels. Once vm.checked exists it also adds the check panel, up
 * to 300 problem rows while vm.created is null, and an overflow line. For example, 340 problems
 * give 300 rows and then "and 40 more".
 */
private fun LazyListScope.importItems(
    vm: PeopleViewModel,
    show: (File, String) -> Unit,
) {
    item { importItemsFirstStep(vm, show) }
    item { importItemsChooseList(vm) }
    vm.checked?.let { check ->
        item { importItemsCheckStep(check, vm) }
        // Once vm.created is set, the problem rows go and the check panel reports the created
        // count instead.
        if (vm.created == null && check.problems.isNotEmpty()) {
            val shown = check.problems.take(300)
            // Rows are keyed by importProblemKey, which joins a problem's row, field and message.
            items(shown, key = { p -> importProblemKey(p) }) { p ->
                val t = Momentum.tokens
                // p.row is 1-based, so row 1 reads index 0 of vm.parsed.lines. A missing parse or
                // entry gives null here.
                val line = vm.parsed?.lines?.getOrNull(p.row - 1)
                Row(
                    Modifier
                        .fillMaxWidth()
                        .padding(horizontal = 16.dp, vertical = 3.dp)
                        .clip(RoundedCornerShape(14.dp))
                        .background(t.surface)
                        .padding(12.dp),
                    verticalAlignment = Alignment.Top,
                ) {
                    Column(Modifier.weight(1f)) {
                        // Uses "Line" with the looked-up entry when there is one, else "Row" with
                        // p.row. A null roll number is dropped from the joined header.
                        val where = line?.let { tr("Line {0}", it) } ?: tr("Row {0}", p.row)
                        Text(
                            listOfNotNull(where, p.rollNo, fieldLabel(p.field)).joinToString(" · "),
                            style = MaterialTheme.typography.labelLarge,
                            color = t.warning,
                        )
                        // The group captures the digits after "on row ". For example, "on row 7"
                        // yields "7".
                        val re = Regex("on row (\\d+)")
                        // Row numbers in the message are shown as the sheet's line numbers where known.
                        val annotate = remember(vm) {
                            { m: MatchResult ->
                                m.groupValues[1].toIntOrNull()
                                    ?.let { n -> vm.parsed?.lines?.getOrNull(n - 1) }
                                    ?.let { tr("on line {0}", it) }
                                    ?: m.value
                            }
                        }
                        // Each match goes through annotate. For a message containing "on row 7"
                        // where lines[6] exists, the match becomes "on line" with that entry. A
                        // number that fails to parse or has no entry keeps the match text
                        // unchanged.
                        Text(
                            re.replace(p.message, annotate),
                            style = MaterialTheme.typography.bodyMedium,
                            color = t.text,
                        )
                    }
                }
            }
        }
        // more is zero or negative at 300 problems or fewer, so no line is added then. The line is
        // added whether or not vm.created is set.
        val more = check.problems.size - 300
        if (more > 0) {
            item { importMoreLine(check) }
        }
    }
}

/** Shows each of a row's errors as its own line. */
@Composable
private fun Flagged(row: Int, messages: List<String>) {
    val tokens = Momentum.tokens
    // An empty messages list draws nothing. Each message gets its own error-tinted row.
    for (message in messages) {
        Row(
            Modifier.fillMaxWidth()
                .background(tokens.error.copy(alpha = 0.1f))
                .padding(horizontal = 8.dp, vertical = 3.dp),
        ) {
            // For example, row 4 with the message "bad email" reads "Row 4: bad email.". This text
            // is not passed through tr.
            Text(
                "Row $row: $message.",
                color = tokens.error,
                style = MaterialTheme.typography.bodySmall,
                modifier = Modifier.weight(1f),
            )
        }
    }
}

/**
 * Step 1 panel. Both buttons ask the view model for a File through a callback and pass it to
 * onSave with a MIME type: model.template for the CSV and model.kit for the PDF. In PeopleScreen
 * onSave is show, so the file opens in the preview viewer.
 */
@Composable
fun LazyItemScope.importItemsFirstStep(model: PeopleViewModel, onSave: (File, String) -> Unit) {
    val tokens = Momentum.tokens
    Panel {
        Text(tr("1. Get the list ready"), color = tokens.text, style = MaterialTheme.typography.titleMedium)
        // The column order given here is the same as the paste box placeholder at the end of this
        // file.
        Text(
            tr(
                "One row per person: name, roll_no, role, programme, batch, classes, " +
                    "email, phone. Roles are student, teacher, head (Management) or admin; " +
                    "staff can have several, joined by \";\". Classes must already exist in " +
                    "My Uni. Save it from Excel or Sheets as CSV."
            ),
            color = tokens.muted,
            style = MaterialTheme.typography.bodySmall,
        )
        Row(horizontalArrangement = Arrangement.spacedBy(8.dp)) {
            OutlinedButton(
                onClick = { model.template { onSave(it, "text/csv") } },
                enabled = !model.busy,
                modifier = Modifier.heightIn(min = 48.dp),
            ) { Text(tr("CSV template"), color = tokens.selected) }
            OutlinedButton(
                onClick = { model.kit { onSave(it, "application/pdf") } },
                enabled = !model.busy,
                modifier = Modifier.heightIn(min = 48.dp),
            ) { Text(tr("Onboarding kit (PDF)"), color = tokens.selected) }
        }
    }
}

@Composable
fun LazyItemScope.importItemsChooseList(model: PeopleViewModel) {
    // Step 2 is drawn by ChooseList; this wrapper only gives it the LazyItemScope signature used
    // by the other steps.
    ChooseList(model = model)
}

@Composable
fun LazyItemScope.importItemsCheckStep(check: ImportCheck, model: PeopleViewModel) {
    val tokens = Momentum.tokens
    // Wraps the step 3 content in the same Panel card as the other steps.
    Panel {
        importCheckContent(tokens = tokens, check = check, model = model)
    }
}

// This file holds part of the people-import screen: the panel that shows a checked
// import, the line for extra problems, and the panel that chooses a CSV file.

@Composable
fun ColumnScope.importCheckContent(
    tokens: MomentumTokens,
    check: ImportCheck,
    model: PeopleViewModel,
) {
    Text(tr("3. Check, then create"), style = MaterialTheme.typography.titleMedium, color = tokens.text)
    // counts is read by role key, and a role missing from the map shows as 0.
    val counts = check.counts
    Text(
        tr("{0} people: {1} students, {2} teachers, {3} Management, {4} admins.", check.total, counts["student"] ?: 0, counts["teacher"] ?: 0, counts["head"] ?: 0, counts["admin"] ?: 0),
        color = tokens.text,
    )
    // Checked in order: a set created count wins even if check.ok is false, then a clean check
    // offers the create button, and otherwise the problem count is shown.
    if (model.created != null) {
        Text(
            tr("Made {0} Momentum IDs. Each person activates theirs with the code on their slip.", model.created ?: 0),
            color = tokens.success,
        )
    } else if (check.ok) {
        Text(tr("The list is clean. Nothing has been made yet."), color = tokens.success)
        // The model::importNow reference is remembered per model, so the button keeps one click
        // reference across recompositions.
        Primary(tr("Create {0} Momentum IDs", check.total), enabled = !model.busy, onClick = remember(model) { model::importNow })
        Text(
            tr("All or nothing: every account is made at once, with a slips PDF to print."),
            style = MaterialTheme.typography.bodySmall,
            color = tokens.muted,
        )
    } else {
        // A polite live region lets screen readers announce the problem count without interrupting
        // other speech.
        Text(
            tr("{0} problems to fix. Nothing was made. Fix them in the file, then choose it again.", check.problems.size),
            color = tokens.error,
            modifier = Modifier.semantics { liveRegion = LiveRegionMode.Polite },
        )
    }
}

    /**
     * Joins row, field and message with colons. For example, row 4, field "email" and message "is
     * empty" give "4:email:is empty".
     */
    fun importProblemKey(problem: RowProblem): String = "${problem.row}:${problem.field}:${problem.message}"

@Composable
fun LazyItemScope.importMoreLine(check: ImportCheck) {
    // Recomputes the overflow as problems.size - 300, the figure importItems tests before adding
    // this line.
    Text(tr("and {0} more", check.problems.size - 300), color = Momentum.tokens.muted, modifier = Modifier.padding(16.dp))
}

/**
 * Step 2 panel. It opens the system document picker or a paste box, and once both csvName and
 * parsed are set it shows the file name with parsed.rows.size.
 */
@Composable
private fun ChooseList(model: PeopleViewModel) {
    val tokens = Momentum.tokens
    // OpenDocument yields null when the picker is closed without a choice; only a real uri reaches
    // model.picked.
    val launcher = rememberLauncherForActivityResult(ActivityResultContracts.OpenDocument()) { uri: Uri? ->
        if (uri != null) model.picked(uri)
    }
    // pasteOpen stays a state object so the label composable can read it. showPaste is the
    // delegated view used in this function.
    val pasteOpen = remember { mutableStateOf(false) }
    var showPaste by pasteOpen
    Panel {
        Text(tr("2. Choose the list"), style = MaterialTheme.typography.titleMedium, color = tokens.text)
        Text(
            tr("Up to 1,000 people at a time. Momentum checks the whole list first and shows any problem by line."),
            style = MaterialTheme.typography.bodySmall,
            color = tokens.muted,
        )
        Primary(
            tr("Choose a CSV file"),
            enabled = !model.busy,
            onClick = remember(launcher, model) {
                {
                    try {
                        // The list widens the picker beyond text/csv, because CSV files can carry
                        // any of these MIME types.
                        launcher.launch(arrayOf("text/csv", "text/comma-separated-values", "text/plain", "application/csv", "application/vnd.ms-excel"))
                    } catch (_: ActivityNotFoundException) {
                        // No app can open documents; fall back to pasting the list.
                        model.error = tr("This phone has no file picker. Paste the list instead.")
                        // With no picker app the error is set and the paste box opens, so the
                        // paste route is offered at once.
                        showPaste = true
                    }
                }
            },
        )
        // The summary line appears only when both a file name and a parse result exist.
        model.csvName?.let { name ->
            model.parsed?.let { parsed ->
                Text(tr("{0}: {1} people", name, parsed.rows.size), color = tokens.text)
            }
        }
        // Toggles the paste box. Its label reads pasteOpen to say whether the box will open or
        // hide.
        TextButton(
            onClick = remember { { showPaste = !showPaste } },
            modifier = Modifier.heightIn(min = 48.dp),
            content = { ChooseListTextButtonLabel(tokens, pasteOpen) },
        )
        if (showPaste) {
            // The field shows model.csvText and sends each edit to model.pasted, so the text
            // changes only when pasted updates csvText.
            OutlinedTextField(
                value = model.csvText,
                onValueChange = remember(model) { model::pasted },
                label = { peopleUiLabel() },
                placeholder = { peopleUiPlaceholder() },
                minLines = 5,
                maxLines = 10,
                modifier = Modifier.fillMaxWidth(),
            )
            // Enabled only when the model is not busy and the pasted text holds a non-blank
            // character.
            Primary(
                tr("Check the list"),
                enabled = !model.busy && model.csvText.isNotBlank(),
                onClick = remember(model) { model::check },
            )
        }
    }
}

@Composable
private fun RowScope.ChooseListTextButtonLabel(tokens: MomentumTokens, expanded: MutableState<Boolean>) {
    // Reads expanded.value during composition, so the label follows the toggle.
    Text(tr(if (expanded.value) "Hide the paste box" else "Or paste the list"), color = tokens.selected)
}

/** A rounded surface card that stacks its content with 8 dp gaps. */
@Composable
internal fun Panel(content: @Composable ColumnScope.() -> Unit) {
    val t = Momentum.tokens
    // padding(16.dp, 8.dp) is horizontal 16 and vertical 8, applied before the clip, so the gap
    // lies outside the rounded card. The second 16 dp padding is inside it.
    Column(
        Modifier.fillMaxWidth().padding(16.dp, 8.dp).clip(RoundedCornerShape(20.dp)).background(t.surface).padding(16.dp),
        verticalArrangement = Arrangement.spacedBy(8.dp), content = content,
    )
}

/**
 * on swaps the background and text colours and sets the selected semantics, so accessibility
 * services report which tab is current.
 */
@Composable
internal fun Pill(label: String, on: Boolean, click: () -> Unit) {
    val t = Momentum.tokens
    Box(
        Modifier.heightIn(min = 40.dp).clip(RoundedCornerShape(50))
            .background(if (on) t.selected else t.raised)
            .clickable(onClick = click)
            .semantics { selected = on }
            .padding(horizontal = 14.dp),
        contentAlignment = Alignment.Center,
    ) {
        Text(label, color = if (on) t.onAction else t.text, style = MaterialTheme.typography.labelLarge)
    }
}

/**
 * A full-width button at least 52 dp tall in tokens.action and tokens.onAction colours. enabled
 * defaults to true.
 */
@Composable
private fun Primary(label: String, enabled: Boolean = true, onClick: () -> Unit) {
    val t = Momentum.tokens
    Button(
        onClick, Modifier.fillMaxWidth().heightIn(min = 52.dp), enabled,
        colors = ButtonDefaults.buttonColors(t.action, t.onAction),
    ) { Text(label) }
}

/**
 * "head" is shown as Management. Any unlisted role id is returned unchanged.
 */
internal fun roleLabel(role: String) =
    when (role) {
        "student" -> tr("Student")
        "teacher" -> tr("Teacher")
        "head" -> tr("Management")
        "admin" -> tr("Admin")
        else -> role
    }

/**
 * Maps a problem's field key, such as "rollNo", to a label. An unlisted key is shown as given.
 */
private fun fieldLabel(field: String) =
    when (field) {
        "programme" -> tr("Programme")
        "rollNo" -> tr("Roll number")
        "name" -> tr("Name")
        "batch" -> tr("Batch")
        "email" -> tr("Email")
        "phone" -> tr("Phone")
        "roles" -> tr("Role")
        "classes" -> tr("Classes")
        else -> field
    }

/** The paste box's label and its sample first line, in the CSV's column order. */
@Composable
private fun peopleUiLabel() {
    Text(tr("Paste the CSV here"))
}

@Composable
private fun peopleUiPlaceholder() {
    // Not passed through tr. It shows the CSV header row as typed, in the same column order as
    // step 1's text.
    Text("name,roll_no,role,programme,batch,classes,email,phone")
}
