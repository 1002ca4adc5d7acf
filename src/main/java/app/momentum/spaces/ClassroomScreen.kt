/*
 * Renders a step-by-step classroom flow from a view model. ClassroomScreen reads vm.step and hands
 * it to one of four private step composables. Each step composable draws its step's fields and
 * passes user actions (typed, look, watch, pick, subject, start, record, end, back) to the view
 * model instead of changing anything itself, so the view model owns all state and the screen only
 * reflects the step it currently exposes. Busy flags on a step disable its inputs and switch
 * button labels, and ActionButton turns a disabled label ending in an ellipsis into a spinner.
 */
package app.momentum.spaces

import androidx.activity.compose.BackHandler
import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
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
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.text.KeyboardActions
import androidx.compose.foundation.text.KeyboardOptions
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.Button
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.IconButton
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.semantics.heading
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.text.input.ImeAction
import androidx.compose.ui.text.input.KeyboardCapitalization
import androidx.compose.ui.unit.dp
import app.momentum.design.Momentum
import app.momentum.design.RoleIcon
import app.momentum.design.readableWidth
import app.momentum.design.tr

/**
 * The teacher's side of a classroom board, one [ClassStep] at a time: type the board's code (or
 * rejoin a running class), pick the class and subject, follow the live class with its recording
 * controls, and see how it ended.
 */
@Composable
fun ClassroomScreen(vm: ClassroomViewModel, onBack: () -> Unit) {
    val t = Momentum.tokens
    // The step is read once so that BackHandler, the header button and the when below all act on
    // the same value during one composition.
    val step = vm.step
    // Back leaves a class step for the code step, and the screen from the code step.
    BackHandler { if (step is ClassStep.Enter) onBack() else vm.back() }
    // Background is applied before the inset padding, so the colour fills the area behind the
    // system bars while the content itself stays inset.
    Column(
        Modifier.fillMaxSize().background(t.bg).windowInsetsPadding(WindowInsets.safeDrawing)
            .verticalScroll(rememberScrollState()).readableWidth().padding(16.dp),
        verticalArrangement = Arrangement.spacedBy(12.dp),
    ) {
        Row(verticalAlignment = Alignment.CenterVertically) {
            // Uses the same condition as BackHandler, so the on-screen button and the system back
            // gesture always behave alike.
            IconButton(onClick = { if (step is ClassStep.Enter) onBack() else vm.back() }, modifier = Modifier.size(48.dp)) {
                RoleIcon("back", tr("Back"), tint = t.text)
            }
            Text(
                tr("Momentum Class"), color = t.text, style = MaterialTheme.typography.titleLarge,
                modifier = Modifier.semantics { heading() },
            )
        }
        // When signed out, return@Column ends the Column content early: only the header and this
        // prompt are drawn, so the user can still leave through the back button.
        if (!vm.signedIn) {
            Text(tr("Sign in to Momentum first."), color = t.muted)
            return@Column
        }
        when (step) {
            is ClassStep.Enter -> EnterStep(vm, step)
            is ClassStep.Choose -> ChooseStep(vm, step)
            is ClassStep.Live -> LiveStep(vm, step)
            is ClassStep.Ended -> EndedStep(vm, step, onBack)
        }
    }
}

@Composable
private fun EnterStep(vm: ClassroomViewModel, step: ClassStep.Enter) {
    val t = Momentum.tokens
    Text(tr("Type the code shown on the board."), color = t.muted, style = MaterialTheme.typography.bodyLarge)
    // Input is disabled while a lookup is busy, so the code cannot change under it; the Go key
    // calls look with the current code, as the Continue button does.
    OutlinedTextField(
        value = step.code,
        onValueChange = vm::typed,
        label = { Text(tr("Board code")) },
        singleLine = true,
        enabled = !step.busy,
        modifier = Modifier.fillMaxWidth(),
        keyboardOptions = KeyboardOptions(capitalization = KeyboardCapitalization.Characters, imeAction = ImeAction.Go),
        keyboardActions = KeyboardActions(onGo = { vm.look(step.code) }),
    )
    step.error?.let { Text(it, color = t.error, style = MaterialTheme.typography.bodyMedium) }
    // Continue needs a non-blank code and no lookup in progress; while busy, the label switches to
    // its ellipsis form, which ActionButton can show with a spinner.
    ActionButton(if (step.busy) tr("Looking…") else tr("Continue"), enabled = !step.busy && step.code.isNotBlank()) {
        vm.look(step.code)
    }
    // Running classes are listed under the code field whenever the view model has any; tapping a
    // card calls watch with that class instead of going through a code lookup.
    if (vm.running.isNotEmpty()) {
        Text(tr("Running now"), color = t.text, style = MaterialTheme.typography.titleMedium)
        vm.running.forEach { c ->
            Column(
                Modifier.fillMaxWidth().clip(RoundedCornerShape(16.dp)).background(t.surface)
                    .clickable(onClickLabel = tr("Open")) { vm.watch(c) }.padding(16.dp),
            ) {
                Text(c.title, color = t.text, style = MaterialTheme.typography.titleSmall)
                // Blank parts are filtered out before joining, so a board "B12" with a blank place
                // shows just "B12" with no dangling separator.
                Text(listOf(c.boardName, c.place).filter { it.isNotBlank() }.joinToString(" · "), color = t.muted, style = MaterialTheme.typography.bodySmall)
            }
        }
    }
}

@Composable
private fun ChooseStep(vm: ClassroomViewModel, step: ClassStep.Choose) {
    val t = Momentum.tokens
    Text(tr("Board {0}", step.board), color = t.muted, style = MaterialTheme.typography.bodyLarge)
    Text(tr("Which class are you teaching?"), color = t.text, style = MaterialTheme.typography.titleMedium)
    // A class is highlighted when its id equals step.classId; tapping any class calls pick with
    // its id, and the view model decides the new selection.
    step.classes.forEach { c ->
        val on = c.id == step.classId
        Column(
            Modifier.fillMaxWidth().clip(RoundedCornerShape(16.dp))
                .background(if (on) t.selected.copy(alpha = 0.16f) else t.surface)
                .clickable { vm.pick(c.id) }.padding(16.dp),
        ) {
            Text(c.name, color = if (on) t.selected else t.text, style = MaterialTheme.typography.titleSmall)
            // Null when the class has no current subject; otherwise the subject plus the time if
            // present, for example "Math" and "10:00" give "Math · 10:00" inside the "Now: {0}"
            // text.
            val now = c.nowSubject?.let { s -> tr("Now: {0}", listOfNotNull(s, c.nowTime).joinToString(" · ")) }
            // ifBlank turns a blank place into null, so listOfNotNull drops it and no leading
            // separator appears.
            Text(listOfNotNull(c.place.ifBlank { null }, now).joinToString(" · "), color = t.muted, style = MaterialTheme.typography.bodySmall)
        }
    }
    OutlinedTextField(
        value = step.subject, onValueChange = vm::subject,
        label = { Text(tr("Subject")) }, singleLine = true, modifier = Modifier.fillMaxWidth(),
    )
    step.error?.let { Text(it, color = t.error, style = MaterialTheme.typography.bodyMedium) }
    // Starting needs a picked class; the subject field is not checked here and may be empty.
    ActionButton(if (step.busy) tr("Starting…") else tr("Start the class"), enabled = !step.busy && step.classId != null) {
        vm.start()
    }
}

@Composable
private fun LiveStep(vm: ClassroomViewModel, step: ClassStep.Live) {
    val t = Momentum.tokens
    val c = step.cls
    Text(c.title, color = t.text, style = MaterialTheme.typography.headlineSmall)
    Text(listOf(c.university, c.place).filter { it.isNotBlank() }.joinToString(" · "), color = t.muted)
    Text(
        tr("Board {0} · {1}", c.boardName, tr(if (c.boardOnline) "online" else "offline")),
        color = if (c.boardOnline) t.success else t.warning, style = MaterialTheme.typography.bodyMedium,
    )
    // The page line appears only when the page is known; if the total is null, the page itself is
    // used, so page 3 with no total reads "Page 3 of 3".
    c.page?.let { p -> Text(tr("Page {0} of {1}", p, c.pages ?: p), color = t.muted, style = MaterialTheme.typography.bodySmall) }
    Text(tr("Screenshots synced: {0}.", c.synced), color = t.muted, style = MaterialTheme.typography.bodySmall)
    // The recording controls follow the board's state; a sent control shows until the board answers.
    val state = c.recordingState
    // The two known states and null get translated text; any other non-null state string is shown
    // exactly as received.
    Text(
        when (state) {
            "recording" -> tr("Recording · {0} s", c.recordingSeconds)
            "paused" -> tr("Recording paused · {0} s", c.recordingSeconds)
            null -> tr("Not recording")
            else -> state
        },
        color = t.text, style = MaterialTheme.typography.titleSmall,
    )
    step.sent?.let { Text(tr("Sent: {0}", it), color = t.muted, style = MaterialTheme.typography.bodySmall) }
    Row(horizontalArrangement = Arrangement.spacedBy(8.dp)) {
        // "recording" offers pause and stop, "paused" offers resume and stop, and every other
        // value, including null and unknown states, offers start; the commands reach vm.record as
        // these literal strings.
        when (state) {
            "recording" -> {
                OutlinedButton(onClick = { vm.record("pause") }) { Text(tr("Pause"), color = t.text) }
                OutlinedButton(onClick = { vm.record("stop") }) { Text(tr("Stop"), color = t.text) }
            }
            "paused" -> {
                OutlinedButton(onClick = { vm.record("resume") }) { Text(tr("Resume"), color = t.text) }
                OutlinedButton(onClick = { vm.record("stop") }) { Text(tr("Stop"), color = t.text) }
            }
            else -> OutlinedButton(onClick = { vm.record("start") }) { Text(tr("Record"), color = t.text) }
        }
    }
    step.error?.let { Text(it, color = t.error, style = MaterialTheme.typography.bodyMedium) }
    // Ending disables the button, so end cannot be sent twice from here while one is in progress.
    ActionButton(if (step.ending) tr("Ending…") else tr("End the class"), enabled = !step.ending) { vm.end() }
}

@Composable
private fun EndedStep(vm: ClassroomViewModel, step: ClassStep.Ended, onBack: () -> Unit) {
    val t = Momentum.tokens
    val context = LocalContext.current
    Text(step.title, color = t.text, style = MaterialTheme.typography.headlineSmall)
    Text(step.message, color = t.muted, style = MaterialTheme.typography.bodyLarge)
    // Ended from this app: the recording can be reviewed in Lectures.
    if (step.review) {
        // Opens the lecture viewer in the "teacher" role for this session id.
        ActionButton(tr("Review the lecture")) { LecturesActivity.open(context, "teacher", step.sessionId) }
    }
    // Calls vm.back, the same call the system back gesture makes from this step, while Done below
    // calls onBack to leave the screen.
    OutlinedButton(onClick = vm::back, modifier = Modifier.fillMaxWidth().heightIn(min = 48.dp)) {
        Text(tr("Start another class"), color = t.text)
    }
    OutlinedButton(onClick = onBack, modifier = Modifier.fillMaxWidth().heightIn(min = 48.dp)) {
        Text(tr("Done"), color = t.text)
    }
}

@Composable
private fun ActionButton(label: String, enabled: Boolean = true, onClick: () -> Unit) {
    val t = Momentum.tokens
    Button(
        onClick = onClick, enabled = enabled,
        modifier = Modifier.fillMaxWidth().heightIn(min = 52.dp),
        colors = ButtonDefaults.buttonColors(containerColor = t.action, contentColor = t.onAction),
    ) {
        // The spinner needs both conditions: a Continue button disabled only because the code is
        // blank shows no spinner, while a disabled "Looking…" shows one.
        if (!enabled && label.endsWith("…")) {
            CircularProgressIndicator(Modifier.size(18.dp), color = t.onAction, strokeWidth = 2.dp)
        }
        Text(label)
    }
}
