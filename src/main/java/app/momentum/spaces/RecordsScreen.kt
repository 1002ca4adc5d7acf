/*
 * Shows one of four staff or student pages, picked by vm.mode: joining a college by code, managing
 * student records, entering a class's marks, or viewing one's own results. The vm's error, notice
 * and loading state are shown at the top of every page. Form fields read and write vm properties,
 * or local text remembered per loaded object. Buttons call vm methods or remembered action
 * objects, and most are disabled while vm.busy. StaffPage supplies the shared frame: a back
 * button, a title and a scrolling column.
 */
package app.momentum.spaces

import androidx.activity.compose.BackHandler
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.WindowInsets
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.safeDrawing
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.windowInsetsPadding
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.Button
import androidx.compose.material3.Checkbox
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.IconButton
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.unit.dp
import app.momentum.account.CourseMeta
import app.momentum.account.Results
import app.momentum.design.Momentum
import app.momentum.design.RoleIcon
import app.momentum.design.tr

/** Records and results, one [RecordsViewModel.mode] at a time: join, records, marks or results. */
@Composable
fun RecordsScreen(vm: RecordsViewModel, close: () -> Unit) {
    val t = Momentum.tokens
    val context = LocalContext.current
    // Any mode other than the first three gets the "My results" title. The body below only draws
    // for the four named modes.
    StaffPage(tr(when (vm.mode) { "join" -> "Join your college"; "records" -> "Student records"; "marks" -> "Marks"; else -> "My results" }), close) {
        vm.org?.let { Text(it.name, color = t.muted) }
        vm.error?.let { Text(it, color = t.error) }
        vm.notice?.let { Text(it, color = t.success) }
        // Drawn above the mode's content, so the fields stay visible while loading.
        if (vm.loading) CircularProgressIndicator(color = t.selected)
        when (vm.mode) {
            "join" -> {
                OutlinedTextField(vm.code, { vm.code = it }, Modifier.fillMaxWidth(), label = { Text(tr("Joining code")) }, singleLine = true)
                // The action object is remembered per vm, so the button keeps the same click
                // handler across recompositions.
                Button(remember(vm) { JoinAction(vm) }, Modifier.fillMaxWidth(), enabled = !vm.busy) { Text(tr("Join")) }
                // Shown after a successful join: institution, roll number, name and class count,
                // joined with " · ".
                vm.joined?.let { j ->
                    Text(tr("Joined {0} as {1} · {2} · {3} classes", j.institutionName, j.rollNo, j.name, j.classes), color = t.text)
                }
            }
            "records" -> {
                vm.records.forEach { r ->
                    Row(verticalAlignment = Alignment.CenterVertically) {
                        // Builds roll number · name · status. The status is "linked to" the
                        // account name when there is one; otherwise it reads "code given" or "no
                        // code", depending on codeActive.
                        Text(
                            listOf(r.rollNo, r.name, r.accountName?.let { tr("linked to {0}", it) } ?: tr(if (r.codeActive) "code given" else "no code"))
                                .joinToString(" · "),
                            Modifier.weight(1f), color = t.text,
                        )
                        // Only rows not yet linked to an account can get a new joining code.
                        if (!r.linked) OutlinedButton({ vm.reissue(r) }) { Text(tr("New code"), color = t.text) }
                    }
                }
                // Free text; its parsing happens in ImportListAction, and the label gives the
                // expected column order.
                OutlinedTextField(vm.importText, { vm.importText = it }, Modifier.fillMaxWidth(), label = { Text(tr("Roll number, name, programme, batch")) })
                Button(remember(vm) { ImportListAction(vm) }, Modifier.fillMaxWidth(), enabled = !vm.busy) { Text(tr("Add students")) }
                // Each entry is destructured into its record row and the issued code, one line per
                // student.
                vm.codes.forEach { (row, code) -> Text("${row.rollNo} · ${row.name} · $code", color = t.text) }
                if (vm.codes.isNotEmpty()) {
                    // The share button appears only once codes exist. Passing startActivity lets
                    // the vm launch the share itself.
                    OutlinedButton({ vm.shareCodes(context::startActivity) }, Modifier.fillMaxWidth()) { Text(tr("Share codes (PDF)"), color = t.text) }
                }
                Text(tr("Enrol in a class"), color = t.text, style = MaterialTheme.typography.titleMedium)
                // The chip whose id matches enrolClass is shown as selected. Tapping one makes it
                // the class to enrol into.
                vm.classes.forEach { c -> Chip(c.name, c.id == vm.enrolClass) { vm.enrolClass = c.id } }
                // The range bounds stay raw text here; EnrolAction reads them from the vm.
                OutlinedTextField(vm.enrolFrom, { vm.enrolFrom = it }, Modifier.fillMaxWidth(), label = { Text(tr("From roll number")) }, singleLine = true)
                OutlinedTextField(vm.enrolTo, { vm.enrolTo = it }, Modifier.fillMaxWidth(), label = { Text(tr("To roll number")) }, singleLine = true)
                Button(remember(vm) { EnrolAction(vm) }, Modifier.fillMaxWidth(), enabled = !vm.busy) { Text(tr("Enrol")) }
                vm.rules?.let { rules ->
                    Text(tr("Grading"), color = t.text, style = MaterialTheme.typography.titleMedium)
                    rules.scale.bands.forEach { b -> Text(tr("{0} · {1} points · from {2}%", b.letter, b.points, b.minPercent), color = t.text) }
                    // Keyed on rules, so new rules loaded into the vm reset the field to their
                    // pass mark.
                    var pass by remember(rules) { mutableStateOf(rules.scale.passPercent.toString()) }
                    // Keeps digits only and at most three of them. For example, "7a05" becomes
                    // "705", so values up to 999 can be typed.
                    OutlinedTextField(pass, { pass = it.filter(Char::isDigit).take(3) }, Modifier.fillMaxWidth(), label = { Text(tr("Pass mark (%)")) }, singleLine = true)
                    // An empty field saves a pass mark of 0. copy keeps the bands and every other
                    // rule as loaded.
                    Button({ vm.saveRules(rules.copy(scale = rules.scale.copy(passPercent = pass.toIntOrNull() ?: 0))) }, Modifier.fillMaxWidth(), enabled = !vm.busy) {
                        Text(tr("Save grading rules"))
                    }
                }
            }
            "marks" -> {
                // Picking a class goes through vm.pick. The chip matching the current class id
                // shows as selected.
                vm.markClasses.forEach { c -> Chip(c.name, c.id == vm.klass?.id) { vm.pick(c) } }
                // With no course loaded, the form starts from an empty code, 4 credits, 40
                // internal, 60 exam and revision 0, in the same argument order used when saving.
                val course = vm.course ?: CourseMeta("", 4, 40, 60, 0)
                // Each field is keyed on the course, so loading another class's course replaces
                // any edits in progress.
                var code by remember(course) { mutableStateOf(course.code) }
                var credits by remember(course) { mutableStateOf(course.credits.toString()) }
                var internalMax by remember(course) { mutableStateOf(course.internalMax.toString()) }
                var externalMax by remember(course) { mutableStateOf(course.externalMax.toString()) }
                // Course code is cut to 20 characters. The numeric fields below accept digits
                // only.
                OutlinedTextField(code, { code = it.take(20) }, Modifier.fillMaxWidth(), label = { Text(tr("Course code")) }, singleLine = true)
                Row(horizontalArrangement = Arrangement.spacedBy(8.dp)) {
                    OutlinedTextField(credits, { credits = it.filter(Char::isDigit) }, Modifier.weight(1f), label = { Text(tr("Credits")) }, singleLine = true)
                    OutlinedTextField(internalMax, { internalMax = it.filter(Char::isDigit) }, Modifier.weight(1f), label = { Text(tr("Internal out of")) }, singleLine = true)
                    OutlinedTextField(externalMax, { externalMax = it.filter(Char::isDigit) }, Modifier.weight(1f), label = { Text(tr("Exam out of")) }, singleLine = true)
                }
                val save = remember(vm) { SaveCourseAction(vm) }
                OutlinedButton({
                    // A blank number saves as 0. The revision comes from the loaded course, not
                    // from the form.
                    save(CourseMeta(code, credits.toIntOrNull() ?: 0, internalMax.toIntOrNull() ?: 0, externalMax.toIntOrNull() ?: 0, course.revision))
                }, Modifier.fillMaxWidth()) { Text(tr("Save course"), color = t.text) }
                vm.students.forEach { s ->
                    val (i, x, ab) = vm.typed(s.userId)
                    // Roll number from the marks map, the name, and the preview grade letter.
                    // listOfNotNull drops whichever is missing.
                    Text(listOfNotNull(vm.marks?.rollNos?.get(s.userId), s.name, vm.preview(s.userId)?.letter).joinToString(" · "), color = t.text)
                    Row(horizontalArrangement = Arrangement.spacedBy(8.dp), verticalAlignment = Alignment.CenterVertically) {
                        // Each edit action is built with the student and the current values of the
                        // fields it does not change, so the other two inputs travel with every
                        // edit.
                        OutlinedTextField(i, MarkEditAction(vm, s, x, ab), Modifier.weight(1f), label = { Text(tr("Internal")) }, singleLine = true)
                        // The exam field is locked while the student is marked absent.
                        OutlinedTextField(x, MarkEditWithoutFlagAction(vm, s, i), Modifier.weight(1f), label = { Text(tr("Exam")) }, singleLine = true, enabled = !ab)
                        Checkbox(ab, MarkEditFlagAction(vm, s, i, x))
                        Text(tr("Absent"), color = t.text)
                    }
                }
                Button(vm::saveMarks, Modifier.fillMaxWidth(), enabled = !vm.busy) { Text(tr("Save marks")) }
                OutlinedButton(vm::publish, Modifier.fillMaxWidth(), enabled = !vm.busy) { Text(tr("Publish"), color = t.text) }
                // Shown once marks are loaded. Publication info appears only after publishedAt is
                // set.
                vm.marks?.let { m ->
                    if (m.publishedAt != null) Text(tr("Published by {0}", m.publishedBy.orEmpty()), color = t.muted)
                    // Counts results per letter. For example, letters A, B, A give "A · 2" and "B
                    // · 1", ordered by the comparator built from the vm.
                    m.results.values.groupingBy { it.letter }.eachCount().entries.sortedWith(MarkPointsDescending(vm))
                        .forEach { (letter, n) -> Text("$letter · $n", color = t.text) }
                }
            }
            "results" -> vm.results?.let { r ->
                r.record?.let { Text("${it.rollNo} · ${it.name} · ${it.programme}", color = t.text) }
                r.semesters.forEach { sem ->
                    Text(tr("{0} · SGPA {1}", sem.name, sem.sgpa), color = t.text, style = MaterialTheme.typography.titleMedium)
                    // Course, letter and total formatted through Results.fmt.
                    sem.courses.forEach { g -> Text("${g.marks.course} · ${g.letter} · ${Results.fmt(g.total)}", color = t.text) }
                }
                // Computed from every semester in the result, not just the ones shown above.
                Text(tr("CGPA {0}", Results.cgpa(r.semesters)), color = t.text)
                OutlinedButton({ vm.shareGradeSheet(context::startActivity) }, Modifier.fillMaxWidth()) { Text(tr("Grade sheet (PDF)"), color = t.text) }
            }
        }
    }
}

/** A staff page of My Uni: its title under a back button, over a scrolling column. Back closes it. */
@Composable
internal fun StaffPage(title: String, close: () -> Unit, content: @Composable ColumnScope.() -> Unit) {
    // Back gesture and back icon both call close, so the caller decides what closing means.
    val t = Momentum.tokens
    BackHandler(onBack = close)
    // Insets are applied before scrolling, so content scrolls inside the safe area. The horizontal
    // padding applies to the scrolled content.
    Column(
        Modifier.fillMaxSize().background(t.bg).windowInsetsPadding(WindowInsets.safeDrawing)
            .verticalScroll(rememberScrollState()).padding(horizontal = 16.dp),
        verticalArrangement = Arrangement.spacedBy(8.dp),
    ) {
        Row(verticalAlignment = Alignment.CenterVertically) {
            IconButton(close, Modifier.size(48.dp)) { RoleIcon("back", tr("Back"), tint = t.text) }
            Text(title, color = t.text, style = MaterialTheme.typography.titleLarge)
        }
        // The caller's items join the header in the same spaced column.
        content()
    }
}
