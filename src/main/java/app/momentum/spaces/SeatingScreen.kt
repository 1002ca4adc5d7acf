/*
 * Lays out the exam seating page over SeatingViewModel: choose the classes, fill in the exam, date
 * and rooms, make the plan, then post notices or share a PDF. Each field and button reads or
 * writes the view model's state directly, so the page redraws whenever that state changes.
 */
package app.momentum.spaces

import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.material3.Button
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext
import app.momentum.design.Momentum
import app.momentum.design.tr

/** Exam seating: the classes sitting, the exam and its rooms, the plan, its notices and its PDF. */
@Composable
fun SeatingScreen(vm: SeatingViewModel, close: () -> Unit) {
    val t = Momentum.tokens
    val context = LocalContext.current
    // Remembered per view model, so the Make button keeps the same click handler across
    // recompositions.
    val make = remember(vm) { SeatingMakeAction(vm) }
    StaffPage(tr("Exam seating"), close) {
        vm.error?.let { Text(it, color = t.error) }
        vm.notice?.let { Text(it, color = t.success) }
        if (vm.loading) CircularProgressIndicator(color = t.selected)
        // With no org, only the error, the notice and the spinner show; the return leaves just the
        // StaffPage content lambda.
        if (vm.org == null) return@StaffPage
        vm.classes.forEach { c -> Chip(c.name, c.id in vm.chosen) { vm.toggle(c.id) } }
        OutlinedTextField(vm.title, { vm.title = it }, Modifier.fillMaxWidth(), label = { Text(tr("Exam")) }, singleLine = true)
        OutlinedTextField(vm.date, { vm.date = it }, Modifier.fillMaxWidth(), label = { Text(tr("Date")) }, singleLine = true)
        OutlinedTextField(vm.rooms, { vm.rooms = it }, Modifier.fillMaxWidth(), label = { Text(tr("Rooms")) }, singleLine = true)
        // Make and Post are disabled while the view model reports busy. Share PDF has no such
        // check.
        Button(make, Modifier.fillMaxWidth(), enabled = !vm.busy) { Text(tr("Make the plan")) }
        // The summary comes from the plan's counts: 40 seats, 2 unseated and 3 same-class
        // neighbours read "40 seated · 2 not seated · 3 side by side with their own class".
        vm.plan?.let { p ->
            Text(tr("{0} seated · {1} not seated · {2} side by side with their own class", p.seats.size, p.unseated.size, p.sameClassNeighbours),
                color = t.text, style = MaterialTheme.typography.titleSmall)
            p.seats.forEach { s -> Text("${s.student.name} — ${s.room} · ${s.label}", color = t.text) }
            p.unseated.forEach { s -> Text(tr("{0}: no seat", s.name), color = t.warning) }
            Button(vm::postNotices, Modifier.fillMaxWidth(), enabled = !vm.busy) { Text(tr("Post to the classes")) }
            // The view model receives only context::startActivity to launch its share, not the
            // Context itself.
            OutlinedButton({ vm.sharePdf(context::startActivity) }, Modifier.fillMaxWidth()) { Text(tr("Share PDF"), color = t.text) }
        }
    }
}
