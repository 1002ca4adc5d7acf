/*
 * Draws the scheduler screen, with a tab that checks existing timetable slots for clashes and a
 * tab that builds and publishes a new timetable. All data and settings live in SchedulerViewModel:
 * the screen reads its fields on each recomposition and writes week settings straight back,
 * calling saveWeek after every edit. In the build tab, "Preview timetable" calls vm.generate and
 * the preview is drawn from vm.plan. "Publish" only raises a confirmation dialog held in
 * SchedulerScreen, and vm.publish runs only from that dialog's confirm button. Card, Chip and
 * when_ are internal helpers that the screen also uses.
 */
package app.momentum.spaces

import androidx.activity.compose.BackHandler
import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.WindowInsets
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.safeDrawing
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.windowInsetsPadding
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.items
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.Button
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.Checkbox
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.IconButton
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.semantics.contentDescription
import androidx.compose.ui.semantics.heading
import androidx.compose.ui.semantics.selected
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.unit.dp
import app.momentum.account.Clock
import app.momentum.account.Timetable
import app.momentum.design.Momentum
import app.momentum.design.RoleIcon
import app.momentum.design.readableWidth
import app.momentum.design.tr

/** The whole scheduler: check for clashes, or build a timetable and publish it. */
@Composable
fun SchedulerScreen(vm: SchedulerViewModel, close: () -> Unit) {
    val t = Momentum.tokens
    // The tab key ("check" or "build") survives activity recreation through rememberSaveable, but
    // confirmPublish uses plain remember, so an open dialog is not restored after recreation.
    var tab by rememberSaveable { mutableStateOf("check") }
    var confirmPublish by remember { mutableStateOf(false) }
    // The system back gesture does the same as the top-left back button.
    BackHandler(onBack = close)

    Column(
        Modifier
            .fillMaxSize()
            .background(t.bg)
            .windowInsetsPadding(WindowInsets.safeDrawing)
            .readableWidth(),
    ) {
        Row(
            Modifier
                .fillMaxWidth()
                .padding(horizontal = 4.dp, vertical = 4.dp),
            verticalAlignment = Alignment.CenterVertically,
        ) {
            IconButton(
                onClick = close,
                Modifier.size(48.dp),
            ) { RoleIcon("back", "Back to My Uni", tint = t.text) }
            Column(Modifier.weight(1f)) {
                Text(tr("Timetable builder"), color = t.text, style = MaterialTheme.typography.titleLarge,
                    modifier = Modifier.semantics { heading() })
                // The subtitle appears only once an org is loaded. Role "head" adds " ·
                // Management", any other non-null role adds " · University admin", and a null role
                // leaves just the org name; for example, org "North" with role "head" shows "North
                // · Management".
                vm.org?.let { org ->
                    val role = vm.role?.let { r ->
                        if (r == "head") " · " + tr("Management")
                        else " · " + tr("University admin")
                    } ?: ""
                    Text(org.name + role, color = t.muted, style = MaterialTheme.typography.bodySmall)
                }
            }
        }

        Row(
            Modifier.padding(horizontal = 16.dp),
            horizontalArrangement = Arrangement.spacedBy(8.dp),
            verticalAlignment = Alignment.Top,
        ) {
            // Each pair is a tab key and its label; a chip is highlighted when its key equals tab,
            // and the selected semantics let screen readers announce the current tab.
            listOf("check" to "Check clashes", "build" to "Build").forEach { (key, label) ->
                val on = tab == key
                Box(
                    Modifier
                        .heightIn(min = 44.dp)
                        .clip(RoundedCornerShape(50))
                        .background(if (on) t.selected else t.raised)
                        .clickable { tab = key }
                        .semantics { selected = on }
                        .padding(horizontal = 18.dp),
                    contentAlignment = Alignment.Center,
                ) { Text(tr(label), color = if (on) t.onAction else t.text, style = MaterialTheme.typography.labelLarge) }
            }
        }

        // Error and notice messages render above the tab content whenever the view model holds
        // them, in either tab.
        vm.error?.let {
            Text(it, Modifier.padding(16.dp), color = t.error,
                style = MaterialTheme.typography.bodyMedium)
        }
        vm.notice?.let {
            Text(it, Modifier.padding(horizontal = 16.dp, vertical = 8.dp),
                color = t.success, style = MaterialTheme.typography.bodyMedium)
        }

        when {
            // The branch order matters: the spinner shows only while loading with no classes yet,
            // so a reload that already has classes keeps the tab visible. With no org, nothing is
            // drawn below the messages.
            vm.loading && vm.classes.isEmpty() -> Box(Modifier.fillMaxSize(), Alignment.Center) {
                CircularProgressIndicator(color = t.selected)
            }
            vm.org == null -> Unit
            tab == "check" -> CheckTab(vm)
            else -> BuildTab(vm) { confirmPublish = true }
        }
    }

    // Both buttons clear confirmPublish before acting, so the dialog closes before vm.publish
    // starts. The slot count in the text falls back to 0 when there is no plan.
    if (confirmPublish) {
        AlertDialog(
            onDismissRequest = { confirmPublish = false },
            confirmButton = {
                TextButton({ confirmPublish = false; vm.publish() }) {
                    Text(tr("Publish"), color = t.selected)
                }
            },
            dismissButton = {
                TextButton({ confirmPublish = false }) { Text(tr("Cancel"), color = t.text) }
            },
            title = { Text(tr("Publish timetable?")) },
            text = {
                Text(tr("{0} slots will be added to My Uni for everyone in these classes. Momentum can't change or remove timetable slots yet, so this can't be undone here.", vm.plan?.placed?.size ?: 0))
            },
        )
    }
}

@Composable
private fun CheckTab(vm: SchedulerViewModel) {
    val t = Momentum.tokens
    val slots = vm.slots
    val classes = vm.classes
    // remember is keyed on slots and classes, so the clash list is recomputed only when either of
    // those changes, not when other view-model state such as error or notice changes.
    val clashes = remember(slots, classes) { vm.clashes() }
    LazyColumn(Modifier.fillMaxSize()) {
        item {
            Card {
                Text(
                    if (clashes.isEmpty()) tr("No clashes") else tr("{0} clashes", clashes.size),
                    color = if (clashes.isEmpty()) t.success else t.error,
                    style = MaterialTheme.typography.headlineSmall,
                )
                Text(
                    tr("Checked {0} timetable slots across {1} classes: the same teacher, room or students in two places at once.", vm.slots.size, vm.classes.size),
                    color = t.muted, style = MaterialTheme.typography.bodyMedium,
                )
                // vm.capped marks a slot list that hit the 250-slot maximum, so the clash count
                // may be incomplete.
                if (vm.capped) Text(
                    tr("Momentum returned its maximum of 250 slots, so some may be missing from this check."),
                    color = t.warning,
                    style = MaterialTheme.typography.bodySmall,
                )
            }
        }
        // Each clash gets its own card below the summary card.
        items(clashes) { c ->
            Card { SchedulerCheckTabClashContent(c, t, vm)() }
        }
        item {
            Text(
                tr("To fix a clash, a slot has to be changed in Momentum's records; this version of Momentum can only add slots."),
                Modifier.padding(horizontal = 20.dp, vertical = 12.dp),
                color = t.muted, style = MaterialTheme.typography.bodySmall,
            )
        }
    }
}

@Composable
private fun BuildTab(vm: SchedulerViewModel, publish: () -> Unit) {
    val t = Momentum.tokens
    LazyColumn(Modifier.fillMaxSize()) {
        item {
            Card {
                Text(
                    tr("Your week"), color = t.text,
                    style = MaterialTheme.typography.titleMedium,
                )
                Row(horizontalArrangement = Arrangement.spacedBy(6.dp),
                    verticalAlignment = Alignment.Top) {
                    (1..6).forEach { d ->
                        val on = d in vm.days
                        Box(
                            Modifier
                                .size(48.dp, 40.dp)
                                .clip(RoundedCornerShape(12.dp))
                                .background(if (on) t.selected else t.raised)
                                .clickable {
                                    // Tapping a day removes it if it is selected and adds it
                                    // otherwise, then saves the week straight away.
                                    vm.days = if (on) vm.days - d else vm.days + d
                                    vm.saveWeek()
                                }
                                .semantics { selected = on },
                            contentAlignment = Alignment.Center,
                        ) { Text(tr(DAY_SHORT[d]), color = if (on) t.onAction else t.text,
                            style = MaterialTheme.typography.labelMedium) }
                    }
                }
                Row(horizontalArrangement = Arrangement.spacedBy(8.dp),
                    verticalAlignment = Alignment.Top) {
                    // Fields store the text exactly as typed and save it on every keystroke.
                    // TimeField marks an unreadable time as an error but still passes it on to the
                    // view model.
                    TimeField(vm.dayStart, "Day starts", Modifier.weight(1f)) { vm.dayStart = it; vm.saveWeek() }
                    Field(vm.periodMinutes, "Period (min)", Modifier.weight(1f)) { vm.periodMinutes = it; vm.saveWeek() }
                    Field(vm.periodsPerDay, "Periods/day", Modifier.weight(1f)) { vm.periodsPerDay = it; vm.saveWeek() }
                }
                Row(horizontalArrangement = Arrangement.spacedBy(8.dp),
                    verticalAlignment = Alignment.Top) {
                    TimeField(vm.lunchFrom, "Lunch from", Modifier.weight(1f)) { vm.lunchFrom = it; vm.saveWeek() }
                    TimeField(vm.lunchTo, "Lunch to", Modifier.weight(1f)) { vm.lunchTo = it; vm.saveWeek() }
                }
                // The rooms text is stored as one string. Splitting it on commas is left to the
                // view model.
                Field(vm.rooms, "Rooms (comma-separated)", Modifier.fillMaxWidth()) {
                    vm.rooms = it; vm.saveWeek()
                }
                // The period preview appears only when week() yields a value, so the line
                // disappears while any setting fails to parse. Each period's first element is its
                // start, formatted with Clock.time.
                vm.week().getOrNull()?.let { w ->
                    val periods = w.periods.joinToString(" · ") { Clock.time(it.first) }
                    Text(tr("Periods: {0}", periods), color = t.muted,
                        style = MaterialTheme.typography.bodySmall)
                }
            }
        }

        item {
            Text(
                tr("Classes without a timetable"),
                Modifier.padding(start = 20.dp, top = 12.dp, bottom = 4.dp),
                color = t.text,
                style = MaterialTheme.typography.titleMedium,
            )
        }
        if (vm.openClasses.isEmpty()) {
            item {
                Text(
                    tr("Every class already has a timetable."),
                    Modifier.padding(horizontal = 20.dp),
                    color = t.muted,
                )
            }
        }
        // Items are keyed by class id, so each card keeps its place and state if the list order
        // changes.
        items(vm.openClasses, key = { it.cls.id }) { entry ->
            // A class with no stored need shows the defaults until its first edit.
            val setting = vm.needs[entry.cls.id] ?: SchedulerViewModel.NeedSetting()
            Card { ClassCardContent(entry, t, setting, vm)() }
        }

        if (vm.scheduledClasses.isNotEmpty()) {
            item {
                Text(
                    tr("{0} classes already have a timetable and stay as they are.", vm.scheduledClasses.size),
                    Modifier.padding(horizontal = 20.dp, vertical = 8.dp),
                    color = t.muted, style = MaterialTheme.typography.bodySmall,
                )
            }
        }

        item {
            // Preview is disabled while a publish is running (publishing non-null), so the plan
            // cannot be replaced mid-publish.
            Button(
                vm::generate,
                Modifier
                    .fillMaxWidth()
                    .padding(horizontal = 16.dp, vertical = 8.dp)
                    .heightIn(min = 52.dp),
                enabled = vm.publishing == null,
                colors = ButtonDefaults.buttonColors(containerColor = t.action, contentColor = t.onAction),
            ) { Text(tr("Preview timetable")) }
        }

        vm.plan?.let { plan ->
            item {
                Text(
                    tr("Preview"), Modifier.padding(start = 20.dp, top = 8.dp), color = t.text,
                    style = MaterialTheme.typography.titleMedium,
                )
            }
            // Grouping by day and sorting the map lists days in ascending order, Monday first.
            // Within a day, slots keep the order they have in plan.placed. A teacher id missing
            // from vm.names prints as an empty name.
            plan.placed.groupBy { it.day }.toSortedMap().forEach { (day, slots) ->
                item {
                    Card {
                        Text(tr(DAY[day]), color = t.selected, style = MaterialTheme.typography.titleSmall)
                        slots.forEach { s ->
                            Text(
                                Clock.range(s.start, s.end) + "  " + s.label + "  ·  " + s.room +
                                    "  ·  " + (vm.names[s.teacherId] ?: ""),
                                color = t.text, style = MaterialTheme.typography.bodyMedium,
                            )
                        }
                    }
                }
            }

            // Each unplaced need shows its label, how many sessions are missing and the translated
            // reason.
            if (plan.unplaced.isNotEmpty()) {
                item {
                    Card {
                        Text(tr("Couldn't place"), color = t.warning,
                            style = MaterialTheme.typography.titleSmall)
                        plan.unplaced.forEach { u ->
                            Text(tr("{0}: {1} session(s). {2}.", u.need.label, u.missing, tr(u.reason)),
                                color = t.text, style = MaterialTheme.typography.bodyMedium)
                        }
                    }
                }
            }

            item {
                // publishing holds a zero-based slot index and a total while a publish runs, and
                // is null otherwise. For example, (0, 12) shows "Publishing 1 of 12…".
                val progress = vm.publishing
                Button(
                    publish,
                    Modifier
                        .fillMaxWidth()
                        .padding(16.dp)
                        .heightIn(min = 52.dp),
                    enabled = plan.placed.isNotEmpty() && progress == null,
                    colors = ButtonDefaults.buttonColors(containerColor = t.action, contentColor = t.onAction),
                ) {
                    Text(
                        if (progress != null) tr("Publishing {0} of {1}…", progress.first + 1, progress.second)
                        else tr("Publish {0} slots", plan.placed.size),
                    )
                }
            }
        }
    }
}

@Composable
private fun Field(value: String, label: String, modifier: Modifier, onChange: (String) -> Unit) {
    // Input is cut to 400 characters before it reaches onChange, so pasted text cannot grow a
    // setting without limit.
    OutlinedTextField(
        value, { onChange(it.take(400)) }, modifier,
        label = { Text(tr(label)) }, singleLine = true,
    )
}

@Composable
private fun TimeField(value: String, label: String, modifier: Modifier, onChange: (String) -> Unit) {
    // Parsing runs on each recomposition from the current text; a null result marks the field as
    // an error.
    val parsed = Clock.parse(value)
    OutlinedTextField(
        value, { onChange(it.take(12)) }, modifier,
        label = { Text(tr(label)) },
        singleLine = true,
        isError = parsed == null,
        // Shows a hint when unreadable, or the normalised time when it differs from the input.
        supportingText = if (parsed == null) {
            { Text(tr("Use a time like 9:00")) }
        } else if (Clock.time(parsed) != value.trim()) {
            { Text(Clock.time(parsed)) }
        } else null,
    )
}

@Composable
internal fun Card(content: @Composable () -> Unit) {
    val t = Momentum.tokens
    // Modifier order sets the layout: the first padding is the outer margin, clip and background
    // then draw the rounded surface, and the last padding insets the content inside it.
    Column(
        Modifier
            .fillMaxWidth()
            .padding(horizontal = 16.dp, vertical = 6.dp)
            .clip(RoundedCornerShape(20.dp))
            .background(t.surface)
            .padding(16.dp),
        verticalArrangement = Arrangement.spacedBy(6.dp),
    ) { content() }
}

/**
 * Builds a slot label from the day name and time range, such as a Monday slot giving "Monday "
 * followed by Clock.range's text. s.day must be between 0 and 7 for the DAY lookup.
 */
internal fun when_(s: Timetable.Slot): String = DAY[s.day] + " " + Clock.range(s.start, s.end)

/**
 * Index 0 is empty so that day numbers 1 to 7 map straight to Monday to Sunday without an offset.
 */
private val DAY = listOf("", "Monday", "Tuesday", "Wednesday", "Thursday", "Friday", "Saturday", "Sunday")
private val DAY_SHORT = listOf("", "Mon", "Tue", "Wed", "Thu", "Fri", "Sat", "Sun")

@Composable
internal fun Chip(label: String, on: Boolean, onClick: () -> Unit) {
    val t = Momentum.tokens
    Box(
        Modifier
            .heightIn(min = 40.dp)
            .clip(RoundedCornerShape(50))
            .background(if (on) t.selected else t.raised)
            .clickable(onClick = onClick)
            .padding(horizontal = 14.dp),
        contentAlignment = Alignment.Center,
    ) { Text(label, color = if (on) t.onAction else t.text, style = MaterialTheme.typography.labelLarge) }
}
