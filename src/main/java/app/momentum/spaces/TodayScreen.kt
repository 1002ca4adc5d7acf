/*
 * Builds a single lazy list from `TodayViewModel` state. The list holds a header with a
 * Today/Tomorrow switch and status lines, then lessons with phase labels, notices, due coursework
 * and attendance shortfalls. Teachers also see register and marking sections, and everyone sees
 * cover sections. A loop tied to composition calls `vm.tick()` every minute while the screen is
 * shown. Buttons call straight into the view model (`showTomorrow`, `ask`, `tellClass`). Every
 * item key carries a section prefix, so ids from different lists never collide.
 */
package app.momentum.spaces

import androidx.activity.compose.BackHandler
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.WindowInsets
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.safeDrawing
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.windowInsetsPadding
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.items
import androidx.compose.material3.FilterChip
import androidx.compose.material3.IconButton
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import app.momentum.account.Clock
import app.momentum.account.Today
import app.momentum.design.Momentum
import app.momentum.design.tr
import kotlinx.coroutines.delay

/** Today in My Uni, as the role it was opened as: the day's lessons, notices and what each role still has to do. */
@Composable
fun TodayScreen(vm: TodayViewModel, close: () -> Unit) {
    val t = Momentum.tokens
    // The system back gesture leads to the same `close` as the back icon.
    BackHandler(onBack = close)
    // The delay comes first, so the first tick arrives 60 s after the screen opens. The loop is
    // cancelled when the screen leaves composition and restarts if a different `vm` is passed in.
    LaunchedEffect(vm) { while (true) { delay(60_000); vm.tick() } }
    val day = vm.day
    LazyColumn(
        Modifier.fillMaxSize().background(t.bg).windowInsetsPadding(WindowInsets.safeDrawing),
        contentPadding = androidx.compose.foundation.layout.PaddingValues(16.dp),
        verticalArrangement = Arrangement.spacedBy(8.dp),
    ) {
        item {
            Row(verticalAlignment = Alignment.CenterVertically) {
                IconButton(close, Modifier.size(48.dp)) { backIcon(t) }
                Text(tr("Today"), color = t.text, style = MaterialTheme.typography.titleLarge)
            }
            vm.org?.let { Text(it.name, color = t.muted) }
            Row(horizontalArrangement = Arrangement.spacedBy(8.dp)) {
                // The two chips act as one choice: exactly one is selected, based on
                // `vm.tomorrow`.
                FilterChip(!vm.tomorrow, { vm.showTomorrow(false) }, { Text(tr("Today")) })
                FilterChip(vm.tomorrow, { vm.showTomorrow(true) }, { Text(tr("Tomorrow")) })
            }
            vm.error?.let { Text(it, color = t.error) }
            vm.notice?.let { Text(it, color = t.success) }
            if (vm.loading) Text(tr("Loading…"), color = t.muted)
        }
        item { Heading(tr("Lessons")) }
        // The empty message waits until loading ends, so an empty list during a load does not
        // claim there are no lessons.
        if (!vm.loading && day.all.isEmpty()) item { Text(tr("No lessons."), color = t.muted) }
        items(day.all, key = { "l:" + it.id }) { l ->
            val phase = when (l) {
                in day.now -> tr("Now")
                // The branches are checked in order, so a lesson in `day.now` reads "Now" even if
                // it is also `day.next`. When `startsIn` returns null, the label is plain "Next".
                day.next -> Today.startsIn(l, vm.minute)?.let { tr("Next · {0}", it) } ?: tr("Next")
                in day.done -> tr("Done")
                else -> ""
            }
            // Blank parts are dropped before joining, so with an empty room and no phase only the
            // time range, class name and subject are joined by " · ", with no doubled separators.
            Text(listOf(Clock.range(l.start, l.end), vm.className(l), l.subject, l.room, phase).filter { it.isNotBlank() }.joinToString(" · "), color = t.text)
        }
        if (vm.notices.isNotEmpty()) item { Heading(tr("Notices")) }
        items(vm.notices, key = { "n:" + it.id }) { n ->
            Text(n.title, color = t.text, style = MaterialTheme.typography.titleSmall)
            Text(n.content, color = t.muted)
        }
        if (vm.due.isNotEmpty()) item { Heading(tr("Due")) }
        items(vm.due, key = { "d:" + it.a.id }) { d ->
            Text(listOfNotNull(d.a.title, d.a.className, d.a.due?.toString(), tr(courseworkGroups(t).getValue(d.group).first)).joinToString(" · "), color = t.text)
        }
        if (vm.short.isNotEmpty()) item { Heading(tr("Attendance below the line")) }
        // The key is the name, so names in `vm.short` must be unique. A null percent shows as 0.
        items(vm.short, key = { "s:" + it.first }) { (name, s) ->
            Text(tr("{0}: {1}% · attend the next {2} to catch up", name, s.percent ?: 0, s.toRecover), color = t.text)
        }
        // The register and marking sections appear only when the role is exactly "teacher".
        if (vm.role == "teacher") {
            item { Heading(tr("Registers")) }
            // These are lessons that have already started, finished ones first. A lesson found in
            // both lists would repeat its key, so the two must not overlap.
            items(day.done + day.now, key = { "r:" + it.id }) { l ->
                val taken = l.classId in vm.registerTaken
                Text(vm.className(l) + " · " + tr(if (taken) "Register taken" else "Register not taken yet"), color = t.text)
            }
            items(vm.toMark.entries.toList(), key = { "m:" + it.key }) { (name, count) ->
                Text(tr("{0}: {1} to mark", name, count), color = t.text)
            }
        }
        // The heading appears if cover is needed or any lesson was missed; the missed count is the
        // only line here drawn in the error colour.
        if (vm.coverNeeded.isNotEmpty() || vm.missed > 0) item {
            Heading(tr("Cover"))
            if (vm.missed > 0) Text(tr("{0} lessons ended without cover.", vm.missed), color = t.error)
        }
        items(vm.coverNeeded, key = { "c:" + it.id }) { l ->
            Text(Clock.range(l.start, l.end) + " · " + vm.className(l) + " · " + tr("{0} is away", vm.teacherName(l.teacherId)), color = t.text)
            // Once a lesson id has a coverer in `covered`, the ask buttons for that lesson are
            // replaced by the "Covered by" line.
            val by = vm.covered[l.id]
            if (by != null) Text(tr("Covered by {0}", by), color = t.success)
            else vm.freeFor(l).forEach { id ->
                Row(horizontalArrangement = Arrangement.spacedBy(8.dp)) {
                    OutlinedButton({ vm.ask(l, id) }) { Text(tr("Ask {0}", vm.teacherName(id))) }
                    // Only the "covers it" button waits on `vm.busy`; "Ask" stays enabled.
                    OutlinedButton({ vm.tellClass(l, id) }, enabled = !vm.busy) { Text(tr("{0} covers it", vm.teacherName(id))) }
                }
            }
        }
    }
}

/**
 * A section title shared by every section, with top padding that separates it from the previous
 * section's rows.
 */
@Composable
private fun Heading(text: String) =
    Text(text, Modifier.padding(top = 8.dp), color = Momentum.tokens.text, style = MaterialTheme.typography.titleMedium)
