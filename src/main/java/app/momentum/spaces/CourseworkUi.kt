/*
 * Renders the coursework screen in two modes chosen by CourseworkViewModel.mode: a student's own
 * work grouped by urgency with a hand-in form, or a marking view with class chips, per-assignment
 * submissions and a grade book. The lists, flags and messages the screens read all come from the
 * view model. The composables keep only which card is open, draft form text and the Assignments /
 * Grade book toggle, in rememberSaveable so these survive configuration changes. User actions go
 * back through vm.submit, vm.review, vm.pickClass and the share calls; the share calls get a
 * callback that starts an activity with what they produce.
 */
package app.momentum.spaces

import androidx.activity.compose.BackHandler
import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.horizontalScroll
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.safeDrawing
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.layout.windowInsetsPadding
import androidx.compose.foundation.layout.WindowInsets
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.LazyRow
import androidx.compose.foundation.lazy.items
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Button
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.IconButton
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.semantics.heading
import androidx.compose.ui.semantics.selected
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import app.momentum.account.Coursework
import app.momentum.design.Momentum
import app.momentum.design.MomentumTokens
import app.momentum.design.RoleIcon
import app.momentum.design.readableWidth
import app.momentum.design.tr
import java.time.format.DateTimeFormatter

/** Coursework screen: the student's own work or the marking view, depending on the mode. */
@Composable
fun CourseworkScreen(vm: CourseworkViewModel, close: () -> Unit) {
    val c = Momentum.tokens
    // System back runs the same close callback as the top-left button, so both leave the screen
    // the same way.
    BackHandler(onBack = close)
    Column(
        modifier = Modifier
            .fillMaxSize()
            .background(c.bg)
            .windowInsetsPadding(WindowInsets.safeDrawing)
            .readableWidth(),
        verticalArrangement = Arrangement.Top,
        horizontalAlignment = Alignment.Start,
    ) {
        Row(
            modifier = Modifier.fillMaxWidth().padding(horizontal = 4.dp, vertical = 4.dp),
            verticalAlignment = Alignment.CenterVertically,
        ) {
            IconButton(onClick = close, modifier = Modifier.size(48.dp)) {
                RoleIcon("back", contentDescription = "Back to My Uni", tint = c.text)
            }
            Column(modifier = Modifier.weight(1f)) {
                // Only the exact string "mine" selects the student title; any other mode value is
                // shown as marking, matching the branch further down.
                Text(
                    tr(if (vm.mode == "mine") "My work" else "Marking"),
                    color = c.text,
                    style = MaterialTheme.typography.titleLarge,
                    modifier = Modifier.semantics { heading() },
                )
                // The organisation line is optional and is left out entirely when vm.org is null.
                vm.org?.let {
                    Text(it.name, color = c.muted, style = MaterialTheme.typography.bodySmall)
                }
            }
        }

        // Error and notice are independent, so both can show at once, stacked above the content.
        vm.error?.let {
            Text(
                it,
                color = c.error,
                modifier = Modifier.padding(horizontal = 16.dp, vertical = 6.dp),
            )
        }
        vm.notice?.let {
            Text(
                it,
                color = c.success,
                modifier = Modifier.padding(horizontal = 16.dp, vertical = 6.dp),
            )
        }

        // The full-screen spinner appears only while loading with both lists empty. Once either
        // list holds data, a refresh keeps showing the existing content instead of blanking it.
        if (vm.loading && vm.items.isEmpty() && vm.assignments.isEmpty()) {
            Box(Modifier.fillMaxSize(), contentAlignment = Alignment.Center) {
                CircularProgressIndicator(color = c.selected)
            }
            // Returning from the Column lambda skips the mode body for this composition, so the
            // spinner fills the remaining space alone.
            return@Column
        }

        // Any mode other than "mine" falls through to Marking.
        when (vm.mode) {
            "mine" -> MyWork(vm)
            else -> Marking(vm)
        }
    }
}

/**
 * The heading semantics let screen readers jump between group sections.
 */
@Composable
private fun Section(title: String, color: Color) {
    Text(
        title,
        color = color,
        style = MaterialTheme.typography.titleMedium,
        modifier = Modifier
            .padding(start = 20.dp, top = 14.dp, bottom = 4.dp)
            .semantics { heading() },
    )
}

/**
 * Card container shared by other screens. The outer padding comes before clip so it acts as a
 * margin outside the rounded surface, and the inner padding comes after background so content sits
 * inset on it.
 */
@Composable
internal fun Box16(content: @Composable () -> Unit) {
    val c = Momentum.tokens
    Column(
        modifier = Modifier
            .fillMaxWidth()
            .padding(horizontal = 16.dp, vertical = 5.dp)
            .clip(RoundedCornerShape(20.dp))
            .background(c.surface)
            .padding(16.dp),
        verticalArrangement = Arrangement.spacedBy(6.dp),
        horizontalAlignment = Alignment.Start,
    ) { content() }
}

/**
 * ofPattern without a locale uses the JVM default locale when this is first initialised:
 * abbreviated weekday, unpadded day and abbreviated month, with no year.
 */
internal val DUE_FMT = DateTimeFormatter.ofPattern("EEE d MMM")

/**
 * Turns days left into a label. For example, d = -3 gives "3 days overdue", -1 gives the singular
 * form, 0 and 1 get words, and 2 or more fall to the formatted date.
 */
internal fun dueText(a: Coursework.Assignment, vm: CourseworkViewModel): String {
    // The else branch dereferences a.due with !!, so it relies on daysLeft returning null whenever
    // the assignment has no due date.
    val d = Coursework.daysLeft(a, vm.today)
    return when {
        d == null -> tr("No due date")
        // d is negative here, so -d gives the positive count shown to the user.
        d < -1 -> tr("{0} days overdue", -d)
        d == -1L -> tr("1 day overdue")
        d == 0L -> tr("Due today")
        d == 1L -> tr("Due tomorrow")
        else -> tr("Due {0}", a.due!!.format(DUE_FMT))
    }
}

/** Each coursework group's heading and its colour; Today's due lines use the same words. */
internal fun courseworkGroups(c: MomentumTokens) = mapOf(
    Coursework.Group.Redo to ("Changes asked for" to c.warning),
    Coursework.Group.Overdue to ("Overdue" to c.error),
    Coursework.Group.ThisWeek to ("Due this week" to c.text),
    Coursework.Group.Later to ("Later" to c.text),
    Coursework.Group.NoDate to ("No due date" to c.text),
    Coursework.Group.Waiting to ("Handed in, waiting for marks" to c.muted),
    Coursework.Group.Done to ("Marked" to c.success),
)

/** Student view, grouped by urgency. */
@Composable
private fun MyWork(vm: CourseworkViewModel) {
    val c = Momentum.tokens
    // Id of the assignment whose hand-in form is open.
    var open by rememberSaveable { mutableStateOf<String?>(null) }
    // Looked up per group below with getValue, which throws if a Group value has no entry in the
    // map.
    val groups = courseworkGroups(c)
    LazyColumn(Modifier.fillMaxSize(), contentPadding = PaddingValues(bottom = 24.dp)) {
        // Counts the three groups that need action. For example, 2 Redo items and 1 ThisWeek item
        // give "3 to do soon"; Overdue items count too, while NoDate, Later, Waiting and Done do
        // not.
        val urgent = vm.items.count {
            it.group == Coursework.Group.Redo || it.group == Coursework.Group.Overdue ||
                it.group == Coursework.Group.ThisWeek
        }
        item {
            Box16 {
                Text(
                    if (urgent == 0) tr("Nothing urgent") else tr("{0} to do soon", urgent),
                    color = if (urgent == 0) c.success else c.text,
                    style = MaterialTheme.typography.headlineSmall,
                )
                val total = vm.items.size
                val done = vm.items.count { it.group == Coursework.Group.Done }
                // The class count is vm.classes.size, not the number of distinct classes among the
                // items.
                Text(
                    tr("{0} pieces of work across {1} classes · {2} marked", total, vm.classes.size, done),
                    color = c.muted,
                    style = MaterialTheme.typography.bodySmall,
                )
                // LocalContext.current is a composable read, so it is captured here; the onClick
                // lambda below cannot read it.
                val ctx = LocalContext.current
                // Disabled while another action is busy or when there is nothing to report. The
                // report result is handed to startActivity through the callback.
                OutlinedButton(
                    onClick = { vm.shareMyReport { i -> ctx.startActivity(i) } },
                    enabled = !vm.busy && vm.items.isNotEmpty(),
                    modifier = Modifier.heightIn(min = 44.dp),
                ) { Text(tr("My report (PDF)"), color = c.text) }
            }
        }
        // toSortedMap orders sections by the Group type's own comparison, not by first appearance
        // in vm.items; groups with no items produce no section.
        val byGroup = vm.items.groupBy { it.group }.toSortedMap()
        byGroup.forEach { (g, list) ->
            val (title, col) = groups.getValue(g)
            // The "h" prefix keeps header keys apart from item keys, which are assignment ids.
            // Keys must be unique across the whole LazyColumn.
            item(key = "h$g") { Section(tr(title) + " · " + list.size, col) }
            items(list, key = { it.a.id }) { item ->
                val isOpen = open == item.a.id
                // Each item card holds a clickable header and, when open, the hand-in form.
                Column(
                    modifier = Modifier
                        .fillMaxWidth()
                        .padding(horizontal = 16.dp, vertical = 4.dp)
                        .clip(RoundedCornerShape(16.dp))
                        .background(c.surface)
                        .padding(14.dp),
                    verticalArrangement = Arrangement.spacedBy(6.dp),
                ) {
                    // Only the header is clickable, so taps inside the form do not collapse it.
                    // Tapping an open card closes it, and tapping another card moves the single
                    // open slot there.
                    Column(
                        modifier = Modifier
                            .fillMaxWidth()
                            .clickable { open = if (isOpen) null else item.a.id },
                    ) {
                        Text(item.a.title, color = c.text, style = MaterialTheme.typography.titleSmall)
                        // Red is used only for the Overdue group; a Redo item past its date still
                        // shows muted.
                        Text(
                            dueText(item.a, vm),
                            color = if (g == Coursework.Group.Overdue) c.error else c.muted,
                            style = MaterialTheme.typography.bodySmall,
                        )
                    }
                    if (isOpen) HandIn(vm, item)
                }
            }
        }
        // The empty message waits until loading ends, so it does not flash before the first data
        // arrives.
        if (vm.items.isEmpty() && !vm.loading) {
            item { Text(tr("No coursework yet."), color = c.muted, modifier = Modifier.padding(20.dp)) }
        }
    }
}

@Composable
internal fun HandIn(vm: CourseworkViewModel, item: Coursework.Item) {
    val c = Momentum.tokens
    // Keyed on the assignment id, so a different item composed here starts with an empty field
    // rather than inheriting another item's draft.
    var text by rememberSaveable(item.a.id) { mutableStateOf("") }
    val trimmed = text.trim()
    val isLink = (trimmed.startsWith("https://") || trimmed.startsWith("http://")) &&
        !text.trim().contains(' ')
    // take(4096) caps every edit, pasted text included, at 4096 characters.
    OutlinedTextField(
        value = text,
        onValueChange = { text = it.take(4096) },
        modifier = Modifier.fillMaxWidth(),
        label = { Text(tr("Link or text")) },
        minLines = 3,
    )
    // Sends the untrimmed text with the kind chosen above. The button needs some non-blank text
    // and no action in progress.
    Button(
        onClick = { vm.submit(item, if (isLink) "url" else "text", text) },
        enabled = !vm.busy && text.isNotBlank(),
        modifier = Modifier.fillMaxWidth().heightIn(min = 48.dp),
        colors = ButtonDefaults.buttonColors(containerColor = c.action, contentColor = c.onAction),
    ) { Text(tr(if (item.mine == null) "Hand in" else "Hand in again")) }
}

/** Marking view: per-assignment marking and a grade book for a class. */
@Composable
private fun Marking(vm: CourseworkViewModel) {
    val c = Momentum.tokens
    // Local tab choice; any value other than "book" shows the assignment list.
    var book by rememberSaveable { mutableStateOf("work") } // "work" | "book"
    // Id of the assignment whose submissions are shown.
    var open by rememberSaveable { mutableStateOf<String?>(null) }
    LazyColumn(Modifier.fillMaxSize(), contentPadding = PaddingValues(bottom = 24.dp)) {
        item {
            LazyRow(
                modifier = Modifier.padding(vertical = 6.dp),
                contentPadding = PaddingValues(horizontal = 16.dp),
                horizontalArrangement = Arrangement.spacedBy(8.dp),
            ) {
                // The chip highlight comes from vm.classId, not local state, so it changes only
                // after pickClass updates the view model.
                items(vm.classes, key = { it.id }) { cl ->
                    val sel = vm.classId == cl.id
                    Box(
                        Modifier
                            .heightIn(min = 40.dp)
                            .clip(RoundedCornerShape(50))
                            .background(if (sel) c.selected.copy(alpha = 0.18f) else c.raised)
                            .clickable { vm.pickClass(cl.id) }
                            .semantics { selected = sel }
                            .padding(horizontal = 14.dp),
                        contentAlignment = Alignment.Center,
                    ) {
                        Text(
                            cl.name,
                            color = if (sel) c.selected else c.text,
                            style = MaterialTheme.typography.labelLarge,
                        )
                    }
                }
            }
            // Captured during composition for the same reason as in MyWork: the click lambda
            // cannot read LocalContext.
            val ctx = LocalContext.current
            Row(
                modifier = Modifier.padding(horizontal = 16.dp),
                horizontalArrangement = Arrangement.spacedBy(8.dp),
                verticalAlignment = Alignment.CenterVertically,
            ) {
                // Tab keys are the internal values stored in book; the labels go through tr for
                // display.
                listOf("work" to "Assignments", "book" to "Grade book").forEach { (key, label) ->
                    val sel = book == key
                    Box(
                        Modifier
                            .heightIn(min = 40.dp)
                            .clip(RoundedCornerShape(50))
                            .background(if (sel) c.selected.copy(alpha = 0.18f) else c.raised)
                            .clickable { book = key }
                            .semantics { selected = sel }
                            .padding(horizontal = 14.dp),
                        contentAlignment = Alignment.Center,
                    ) {
                        Text(
                            tr(label),
                            color = if (sel) c.selected else c.text,
                            style = MaterialTheme.typography.labelLarge,
                        )
                    }
                }
                // The report chip is clickable only when nothing is busy and the class has
                // students.
                Box(
                    Modifier
                        .heightIn(min = 40.dp)
                        .clip(RoundedCornerShape(50))
                        .background(c.raised)
                        .clickable(enabled = !vm.busy && vm.students.isNotEmpty()) {
                            vm.shareClassReport { i -> ctx.startActivity(i) }
                        }
                        .padding(horizontal = 14.dp),
                    contentAlignment = Alignment.Center,
                ) {
                    Text(
                        tr("Report cards (PDF)"),
                        color = c.text,
                        style = MaterialTheme.typography.labelLarge,
                    )
                }
            }
        }
        // Shown above either tab when the class has no assignments and loading has finished.
        if (vm.assignments.isEmpty() && !vm.loading) {
            item {
                Text(tr("No coursework set for this class yet."), color = c.muted, modifier = Modifier.padding(20.dp))
            }
        }
        // The whole grade book is a single lazy item, so its rows are all composed at once rather
        // than virtualised.
        if (book == "book") {
            item { GradeBook(vm) }
        } else {
            items(vm.assignments, key = { it.id }) { a ->
                val isOpen = open == a.id
                // Submissions are filtered per assignment on each composition, which scans vm.subs
                // once for every assignment card.
                val subs = vm.subs.filter { it.assignmentId == a.id }
                Column(
                    modifier = Modifier
                        .fillMaxWidth()
                        .padding(horizontal = 16.dp, vertical = 5.dp)
                        .clip(RoundedCornerShape(20.dp))
                        .background(c.surface)
                        .padding(16.dp),
                    verticalArrangement = Arrangement.spacedBy(6.dp),
                ) {
                    // As in MyWork, only the title block toggles the card, and only one
                    // assignment's submissions are open at a time.
                    Column(
                        modifier = Modifier
                            .fillMaxWidth()
                            .clickable { open = if (isOpen) null else a.id },
                    ) {
                        Text(a.title, color = c.text, style = MaterialTheme.typography.titleMedium)
                        Text(dueText(a, vm), color = c.muted, style = MaterialTheme.typography.bodySmall)
                    }
                    if (isOpen) {
                        // Each submission for the open assignment gets its own marking card.
                        subs.forEach { s -> MarkOne(vm, a, s, false) }
                    }
                }
            }
        }
    }
}

@Composable
private fun MarkOne(
    vm: CourseworkViewModel,
    a: Coursework.Assignment,
    sub: Coursework.Submission,
    late: Boolean,
) {
    val c = Momentum.tokens
    // Grade and feedback drafts are keyed on submission id and revision, so a resubmission with a
    // new revision clears them. The fields always start empty rather than showing an earlier
    // grade.
    var gr by rememberSaveable(sub.id, sub.revision) { mutableStateOf("") }
    var fb by rememberSaveable(sub.id, sub.revision) { mutableStateOf("") }
    Column(
        modifier = Modifier
            .fillMaxWidth()
            .clip(RoundedCornerShape(16.dp))
            .background(c.raised)
            .padding(12.dp),
        verticalArrangement = Arrangement.spacedBy(6.dp),
    ) {
        // When late is true, the student name gets a translated late suffix and the warning
        // colour.
        Text(
            vm.nameOf(sub.studentId) + (if (late) " · " + tr("late") else ""),
            color = if (late) c.warning else c.text,
            style = MaterialTheme.typography.titleSmall,
        )
        // Long submissions are cut to six lines with an ellipsis.
        Text(sub.content, color = c.text, style = MaterialTheme.typography.bodyMedium, maxLines = 6, overflow = TextOverflow.Ellipsis)
        Row(horizontalArrangement = Arrangement.spacedBy(8.dp), verticalAlignment = Alignment.Top) {
            // Grade input is one line of at most 80 characters; feedback is capped at 2000.
            OutlinedTextField(value = gr, onValueChange = { gr = it.take(80) }, modifier = Modifier.width(110.dp), label = { Text(tr("Grade")) }, singleLine = true)
            OutlinedTextField(value = fb, onValueChange = { fb = it.take(2000) }, modifier = Modifier.weight(1f), label = { Text(tr("Feedback")) })
        }
        Row(horizontalArrangement = Arrangement.spacedBy(8.dp), verticalAlignment = Alignment.Top) {
            // Both buttons call review with the same grade and feedback; the boolean tells marked
            // (true) from changes asked for (false). Empty fields are passed through unchecked
            // here.
            Button(onClick = { vm.review(sub, true, gr, fb) }, enabled = !vm.busy, modifier = Modifier.weight(1f).heightIn(min = 44.dp), colors = ButtonDefaults.buttonColors(containerColor = c.action, contentColor = c.onAction)) { Text(tr("Marked")) }
            OutlinedButton(onClick = { vm.review(sub, false, gr, fb) }, enabled = !vm.busy, modifier = Modifier.weight(1f).heightIn(min = 44.dp)) { Text(tr("Ask for changes"), color = c.text) }
        }
    }
}

@Composable
private fun GradeBook(vm: CourseworkViewModel) {
    val c = Momentum.tokens
    // Fixed widths (150 dp for names, 96 dp per assignment) keep the header and every row aligned.
    // For example, 5 assignments make a row 630 dp wide.
    val cellW = 96.dp
    // Indexes submissions by (assignment id, student id) for constant-time cell lookup; if two
    // submissions share a pair, the later one in vm.subs wins.
    val subs = vm.subs.associateBy { s -> Pair(s.assignmentId, s.studentId) }
    // horizontalScroll sits on the Column, so the header and all rows scroll sideways together.
    Column(
        Modifier
            .padding(16.dp)
            .clip(RoundedCornerShape(20.dp))
            .background(c.surface)
            .padding(12.dp)
            .horizontalScroll(rememberScrollState())
    ) {
        Row(verticalAlignment = Alignment.Top) {
            Text(tr("Student"), color = c.muted, style = MaterialTheme.typography.labelMedium, modifier = Modifier.width(150.dp))
            // Column headers are numbered from 1, and each title is cut to 14 characters so it
            // fits the cell.
            vm.assignments.forEachIndexed { i, a ->
                Text("${i + 1}. ${a.title.take(14)}", color = c.muted, style = MaterialTheme.typography.labelMedium, modifier = Modifier.width(cellW).padding(end = 6.dp), maxLines = 2)
            }
        }
        vm.students.forEach { st ->
            Row(Modifier.heightIn(min = 40.dp), verticalAlignment = Alignment.CenterVertically) {
                Text(st.name, color = c.text, style = MaterialTheme.typography.bodyMedium, modifier = Modifier.width(150.dp), maxLines = 1, overflow = TextOverflow.Ellipsis)
                vm.assignments.forEach { a ->
                    val cell = Coursework.cell(a, subs[Pair(a.id, st.userId)], vm.today)
                    // Known status words get their own colours; any other string, such as an
                    // entered grade, is shown in the success colour.
                    val col = when (cell) {
                        "to mark" -> c.selected; "redo" -> c.warning; "missing" -> c.error
                        "—" -> c.muted; else -> c.success
                    }
                    // The cell text goes through tr, so grades are passed to the translator as
                    // well as the status words.
                    Text(tr(cell), color = col, style = MaterialTheme.typography.labelLarge, fontWeight = FontWeight.SemiBold, modifier = Modifier.width(cellW))
                }
            }
        }
    }
}
