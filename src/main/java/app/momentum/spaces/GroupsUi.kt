/*
 * Builds the group screens of the inbox: a shared people picker, a sheet for creating a group and
 * a sheet for viewing and managing an existing group. Both sheets read and write group state on
 * `InboxViewModel` (`groupBusy`, `groupError`, `groupInfo`) and send every change through its
 * group methods. The picker gets candidates from `vm.findPeople` and hands each choice back as a
 * `GroupPick` through `onPick`, so each caller decides whether a pick toggles, adds or closes.
 * Each sheet clears `groupError` when it first appears, and while `groupBusy` is true the controls
 * that start another request stay disabled.
 */
package app.momentum.spaces

import androidx.compose.foundation.clickable
import androidx.compose.foundation.horizontalScroll
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.imePadding
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.items
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.text.KeyboardOptions
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.Button
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.ExperimentalMaterial3Api
import androidx.compose.material3.InputChip
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.ModalBottomSheet
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.material3.rememberModalBottomSheetState
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateListOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.semantics.LiveRegionMode
import androidx.compose.ui.semantics.contentDescription
import androidx.compose.ui.semantics.heading
import androidx.compose.ui.semantics.liveRegion
import androidx.compose.ui.semantics.selected
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.input.KeyboardCapitalization
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import app.momentum.account.GroupMember
import app.momentum.account.Person
import app.momentum.design.Geometry
import app.momentum.design.Momentum
import app.momentum.design.RoleIcon
import app.momentum.design.tr
import kotlinx.coroutines.delay

/**
 * The people-picker for group actions: a live-search field that resolves as the
 * user types and accepts a Momentum ID directly. Results whose id is in
 * `exclude` are hidden.
 */
@Composable
private fun PeoplePicker(
    vm: InboxViewModel, social: SocialViewModel, picked: List<GroupPick>, exclude: Set<String>,
    single: Boolean, onPick: (GroupPick) -> Unit,
) {
    val tokens = Momentum.tokens
    // The query is saveable, so it survives recreation, while the result list below is plain
    // remembered state.
    var q by rememberSaveable { mutableStateOf("") }
    // Null means no search has succeeded yet. Later searches replace the list only on success, so
    // the old results stay visible while a newer query is loading, and a failed lookup leaves
    // `people` unchanged.
    var people by remember { mutableStateOf<List<Person>?>(null) }
    // The ID check ignores case and surrounding spaces, so " vnw-ab12 " counts as an ID.
    val trimmed = q.trim(); val isId = trimmed.startsWith("VNW-", ignoreCase = true)
    // Debounced live search; an ID skips it. `people` stays null until the
    // first result arrives, which shows a spinner.
    LaunchedEffect(trimmed) {
        // Clearing `people` to an empty list keeps the spinner hidden if the user switches back to
        // a name search.
        if (isId) { people = emptyList(); return@LaunchedEffect }
        // Because the effect is keyed on `trimmed`, each keystroke cancels the running effect
        // during its 300 ms wait, so only a query left unchanged for 300 ms reaches `findPeople`.
        // An empty query skips the wait and fetches suggestions at once.
        if (trimmed.isNotEmpty()) delay(300)
        vm.findPeople(trimmed).onSuccess { people = it }
    }
    Column(verticalArrangement = Arrangement.spacedBy(8.dp)) {
        OutlinedTextField(
            value = q, onValueChange = { q = it.take(60) },
            modifier = Modifier.fillMaxWidth(), singleLine = true,
            leadingIcon = { RoleIcon("search", null, tint = tokens.muted, size = 20.dp) },
            label = { Text("Search by name, or an ID (VNW-…)") },
            keyboardOptions = KeyboardOptions(capitalization = KeyboardCapitalization.Words, autoCorrectEnabled = false),
            shape = RoundedCornerShape(Geometry.input))
        if (isId) {
            // A Momentum ID offers a direct add and clears the query.
            TextButton(onClick = { onPick(GroupPick("id:${trimmed.uppercase()}", trimmed.uppercase(), null, trimmed.uppercase())); q = "" },
                modifier = Modifier.heightIn(min = 48.dp)) {
                Text(tr("Add {0}", trimmed.uppercase()), color = tokens.selected, fontWeight = FontWeight.SemiBold)
            }
        } else {
            // Hidden ids are filtered out before the empty check, so a result list that holds only
            // excluded people shows the "no match" text, not a spinner.
            val shown = (people ?: emptyList()).filter { it.id !in exclude }
            when {
                // Only the spinner and empty states are chosen here. The LazyColumn below always
                // renders, and with an empty `shown` it draws nothing.
                people == null -> Box(Modifier.fillMaxWidth().padding(12.dp), contentAlignment = Alignment.Center) {
                    CircularProgressIndicator(Modifier.size(22.dp), tokens.selected, strokeWidth = 2.dp)
                }
                // An empty query gets the suggestion hint, and a non-empty one quotes the trimmed
                // query in the no-match text.
                shown.isEmpty() -> Text(
                    if (trimmed.isEmpty()) tr("No one to suggest yet. Search by name or enter a Momentum ID.")
                    else tr("No one matches \"{0}\".", trimmed),
                    color = tokens.muted, style = MaterialTheme.typography.bodyMedium,
                )
            }
            // The list is capped at 320 dp so the text field and the sheet's own controls stay on
            // screen when there are many results.
            LazyColumn(Modifier.heightIn(max = 320.dp), verticalArrangement = Arrangement.spacedBy(2.dp)) {
                items(shown, key = { it.id }) { p ->
                    val isPicked = picked.any { it.key == "id:${p.id}" }
                    Row(Modifier.fillMaxWidth().clip(RoundedCornerShape(14.dp))
                        .clickable { onPick(GroupPick("id:${p.id}", p.name, p.id)) }
                        .semantics { contentDescription = "Add ${p.name}"; if (isPicked) selected = true }
                        .padding(vertical = 2.dp, horizontal = 4.dp),
                        verticalAlignment = Alignment.CenterVertically) {
                        InitialDisc(p.photoPath, p.name, 36.dp)
                        Column(Modifier.weight(1f).padding(horizontal = 10.dp)) {
                            Text(p.name, fontWeight = FontWeight.Medium, maxLines = 1, overflow = TextOverflow.Ellipsis)
                            val sub = when {
                                p.username != null -> "@${p.username}"
                                else -> "Name only · ask for an ID"
                            }
                            Text(sub, style = MaterialTheme.typography.bodySmall, color = tokens.muted,
                                maxLines = 1, overflow = TextOverflow.Ellipsis)
                        }
                        // In single mode every row shows an add icon because one tap finishes the
                        // pick. In multi mode only picked rows show a checkmark.
                        if (single) RoleIcon("add", null, tint = tokens.selected, size = 20.dp)
                        else if (isPicked) RoleIcon("checkmark", null, tint = tokens.selected, size = 20.dp)
                    }
                }
            }
        }
    }
}

/**
 * New-group sheet: name the group and pick up to 31 other people.
 */
@OptIn(ExperimentalMaterial3Api::class)
@Composable
fun NewGroupSheet(vm: InboxViewModel, social: SocialViewModel, dismiss: () -> Unit) {
    val tokens = Momentum.tokens
    // `MAX` limits only the picks. The creator is counted separately, which is why the button text
    // adds one to `picks.size`.
    val MAX = 31 // 31 others + the creator = 32
    var name by rememberSaveable { mutableStateOf("") }
    // The picks are a snapshot state list, so adding or removing one recomposes the chips, the
    // picker checkmarks and the button text together.
    val picks = remember { mutableStateListOf<GroupPick>() }
    // Runs once when the sheet enters composition, so an error left over from an earlier group
    // action is not shown here.
    LaunchedEffect(Unit) { vm.groupError = null }
    // The length is measured after trimming: "  Al  " gives 2 and passes, while "A" gives 1 and
    // fails. The field itself stops input at 60 characters.
    val nameDone = name.trim().length in 2..60
    val canCreate = nameDone && picks.isNotEmpty() && !vm.groupBusy
    // While a create request is running, swipe or outside-tap dismissal is ignored, so the sheet
    // stays open until the request finishes.
    ModalBottomSheet(onDismissRequest = { if (!vm.groupBusy) dismiss() },
        sheetState = rememberModalBottomSheetState(skipPartiallyExpanded = true),
        shape = RoundedCornerShape(topStart = Geometry.sheet, topEnd = Geometry.sheet),
        containerColor = tokens.surface) {
        Column(Modifier.padding(horizontal = 24.dp).padding(bottom = 24.dp).imePadding(),
            verticalArrangement = Arrangement.spacedBy(12.dp)) {
            Text(tr("New group"), modifier = Modifier.semantics { heading() }, color = tokens.text,
                style = MaterialTheme.typography.headlineMedium)
            Text(tr("Bring your people together. Up to 32 members, you included."),
                style = MaterialTheme.typography.bodyMedium, color = tokens.muted)

            OutlinedTextField(value = name, onValueChange = { name = it.take(60) },
                modifier = Modifier.fillMaxWidth(), singleLine = true, shape = RoundedCornerShape(Geometry.input),
                keyboardOptions = KeyboardOptions(capitalization = KeyboardCapitalization.Sentences),
                label = { Text("Group name") }, supportingText = { Text("${name.trim().length}/60") })

            if (picks.isNotEmpty()) {
                Row(Modifier.fillMaxWidth().horizontalScroll(rememberScrollState()),
                    horizontalArrangement = Arrangement.spacedBy(6.dp), verticalAlignment = Alignment.Top) {
                    // The chips iterate over a copy of the picks, and each chip removes its own
                    // pick.
                    picks.toList().forEach { p ->
                        // Tapping a chip removes that person.
                        InputChip(selected = true, onClick = { picks.remove(p) },
                            label = { Text(p.name) }, modifier = Modifier.heightIn(min = 40.dp),
                            trailingIcon = { RoleIcon("close", "Remove ${p.name}", size = 16.dp) })
                    }
                }
            }
            PeoplePicker(vm, social, picks, emptySet(), single = false) { p ->
                val i = picks.indexOfFirst { it.key == p.key }
                // A pick whose key is already present toggles off. A new pick is added only while
                // fewer than 31 are chosen, so a 32nd tap does nothing until someone is removed.
                if (i >= 0) picks.removeAt(i) else if (picks.size < MAX) picks.add(p)
            }

            // The error is passed through `tr`, and the assertive live region makes screen readers
            // announce it as soon as it appears.
            vm.groupError?.let { Text(tr(it), color = tokens.error, style = MaterialTheme.typography.bodyMedium,
                modifier = Modifier.semantics { liveRegion = LiveRegionMode.Assertive }) }
            // The name goes as typed, along with a copy of the picks. `dismiss` is handed to
            // `createGroup` as a callback, so `createGroup` decides when the sheet closes.
            Button(onClick = { vm.createGroup(name, picks.toList(), dismiss) }, enabled = canCreate,
                modifier = Modifier.fillMaxWidth().heightIn(min = Geometry.primaryAction),
                shape = RoundedCornerShape(28.dp),
                colors = ButtonDefaults.buttonColors(containerColor = tokens.action, contentColor = tokens.onAction,
                    disabledContainerColor = tokens.raised, disabledContentColor = tokens.muted),
            ) {
                // The first match wins: busy beats everything, then "no picks", then a valid name.
                // For example, a valid name with 3 picks shows "Create group · 4 people", and a
                // too-short name with picks shows "Name your group".
                val cta = when {
                    vm.groupBusy -> tr("Creating…"); picks.isEmpty() -> tr("Choose people")
                    nameDone -> tr("Create group · {0} people", picks.size + 1); else -> tr("Name your group")
                }
                Text(cta, fontWeight = FontWeight.SemiBold, style = MaterialTheme.typography.labelLarge)
            }
        }
    }
}

/**
 * Group info sheet: rename (admin), members with roles + admin transfer (admin),
 * add people, remove members, and leave. The same sheet every member opens, so
 * non-admins see a read-only header.
 */
@OptIn(ExperimentalMaterial3Api::class)
@Composable
fun GroupInfoSheet(vm: InboxViewModel, social: SocialViewModel, openProfile: (String) -> Unit, dismiss: () -> Unit) {
    val tokens = Momentum.tokens
    val scope = rememberCoroutineScope()
    // This runs once per opening: it clears any stale error and then asks the view model to load
    // the group packet that `groupInfo` will hold.
    LaunchedEffect(Unit) { vm.groupError = null; vm.loadGroup() }
    // Use the loaded packet only when it belongs to the open conversation.
    val info = vm.groupInfo?.takeIf { it.id == vm.open?.route }
    // Keying on the group id resets the draft when a different group's packet arrives. Until the
    // packet loads, the draft is an empty string.
    var nameDraft by remember(info?.id) { mutableStateOf(info?.name.orEmpty()) }
    // When the stored name changes, for example after a rename succeeds, the draft is overwritten
    // with it, and any unsaved edit is lost.
    LaunchedEffect(info?.name) { info?.name?.let { nameDraft = it } }
    var pickerOpen by remember { mutableStateOf(false) }
    var confirmRemove by remember { mutableStateOf<GroupMember?>(null) }
    var confirmLeave by remember { mutableStateOf(false) }

    ModalBottomSheet(onDismissRequest = dismiss,
        sheetState = rememberModalBottomSheetState(skipPartiallyExpanded = true),
        shape = RoundedCornerShape(topStart = Geometry.sheet, topEnd = Geometry.sheet),
        containerColor = tokens.surface) {
        Column(Modifier.padding(horizontal = 24.dp).padding(bottom = 24.dp).imePadding(),
            verticalArrangement = Arrangement.spacedBy(12.dp)) {
            Text(tr("Group info"), modifier = Modifier.semantics { heading() }, color = tokens.text,
                style = MaterialTheme.typography.headlineMedium)

            if (info == null) {
                // When loading fails, the spinner is hidden and only the error text and the leave
                // button further down are shown.
                if (vm.groupError == null) Box(Modifier.fillMaxWidth().padding(24.dp), contentAlignment = Alignment.Center) {
                    CircularProgressIndicator(color = tokens.selected)
                }
            } else {
                // Rename — admin-only; others see a read-only name.
                if (info.iAmAdmin) Row(verticalAlignment = Alignment.CenterVertically, horizontalArrangement = Arrangement.spacedBy(8.dp)) {
                    OutlinedTextField(value = nameDraft, onValueChange = { nameDraft = it.take(60) },
                        modifier = Modifier.weight(1f), singleLine = true,
                        label = { Text("Group name") },
                        keyboardOptions = KeyboardOptions(capitalization = KeyboardCapitalization.Sentences),
                        shape = RoundedCornerShape(Geometry.input))
                    // Save is enabled only when the trimmed draft differs from the current name
                    // and is 2 to 60 characters long. The draft itself is passed to `renameGroup`
                    // untrimmed.
                    TextButton(onClick = { vm.renameGroup(nameDraft) }, modifier = Modifier.heightIn(min = 48.dp),
                        enabled = !vm.groupBusy && nameDraft.trim() != info.name && nameDraft.trim().length in 2..60) {
                        Text("Save", fontWeight = FontWeight.SemiBold)
                    }
                } else Text(info.name, color = tokens.text, style = MaterialTheme.typography.titleLarge)
                val hint = if (info.iAmAdmin) "" else tr(" · Only the admin can rename or change members.")
                // The count is pluralised by hand: 1 gives "1 member" and 5 gives "5 members". For
                // non-admins the hint is appended after it.
                Text("${info.members.size} member${if (info.members.size == 1) "" else "s"}$hint",
                    style = MaterialTheme.typography.bodyMedium, color = tokens.muted)

                LazyColumn(Modifier.heightIn(max = 360.dp), verticalArrangement = Arrangement.spacedBy(2.dp)) {
                    // Rows are keyed by member route, which also identifies the admin and the
                    // profile to open.
                    items(info.members, key = { it.route }) { m ->
                        val isAdmin = m.route == info.adminRoute
                        // Tapping a row closes this sheet before opening that member's profile.
                        Row(Modifier.fillMaxWidth().clip(RoundedCornerShape(14.dp))
                            .clickable { dismiss(); openProfile(m.route) }
                            .semantics { contentDescription = (m.name ?: m.route) + if (isAdmin) ", group admin" else "" }
                            .padding(vertical = 2.dp, horizontal = 4.dp),
                            verticalAlignment = Alignment.CenterVertically) {
                            InitialDisc(null, m.name, 36.dp)
                            Row(Modifier.weight(1f).padding(horizontal = 10.dp), verticalAlignment = Alignment.CenterVertically) {
                                // A member with no name shows "Former member" in the row, while
                                // its content description falls back to the route.
                                Text(m.name ?: "Former member", fontWeight = FontWeight.Medium,
                                    maxLines = 1, overflow = TextOverflow.Ellipsis, modifier = Modifier.weight(1f, fill = false))
                                if (isAdmin) Text("  Admin", style = MaterialTheme.typography.labelSmall, color = tokens.selected)
                            }
                            // The admin controls show only when the viewer is admin and only on
                            // other members' rows, so an admin never gets Remove or Make admin on
                            // their own row.
                            if (info.iAmAdmin && !isAdmin) {
                                // Transferring admin is sent right away with no confirmation
                                // dialog, unlike removing a member or leaving.
                                TextButton(onClick = { vm.transferAdmin(m) }, modifier = Modifier.heightIn(min = 44.dp)) {
                                    Text("Make admin", style = MaterialTheme.typography.labelSmall)
                                }
                                TextButton(onClick = { confirmRemove = m }, modifier = Modifier.heightIn(min = 44.dp)) {
                                    Text("Remove", style = MaterialTheme.typography.labelSmall, color = tokens.error)
                                }
                            }
                        }
                    }
                }

                // The add button hides once the group reaches 32 members, which matches the
                // 32-member limit stated on the new-group sheet.
                if (info.iAmAdmin && info.members.size < 32) {
                    TextButton(onClick = { pickerOpen = true }, modifier = Modifier.heightIn(min = 48.dp), enabled = !vm.groupBusy) {
                        RoleIcon("add-person", null, tint = tokens.selected, size = 20.dp)
                        Spacer(Modifier.width(8.dp))
                        Text(tr("Add people"), fontWeight = FontWeight.SemiBold, color = tokens.selected)
                    }
                }
            }

            vm.groupError?.let { Text(tr(it), color = tokens.error, style = MaterialTheme.typography.bodyMedium,
                modifier = Modifier.semantics { liveRegion = LiveRegionMode.Assertive }) }
            // The leave button sits outside the `info` check, so it is available even while
            // loading or after a load error. It only opens the confirmation dialog.
            TextButton(onClick = { confirmLeave = true }, modifier = Modifier.heightIn(min = 48.dp), enabled = !vm.groupBusy) {
                Text(tr("Leave group"), color = tokens.error, fontWeight = FontWeight.SemiBold)
            }
        }
    }

    // The add-people picker is a second bottom sheet declared after the info sheet, and it needs a
    // loaded packet. Closing it leaves the info sheet open.
    if (pickerOpen && info != null) ModalBottomSheet(onDismissRequest = { pickerOpen = false },
        sheetState = rememberModalBottomSheetState(skipPartiallyExpanded = true), containerColor = tokens.surface) {
        Column(Modifier.padding(horizontal = 24.dp).padding(bottom = 24.dp).imePadding(),
            verticalArrangement = Arrangement.spacedBy(12.dp)) {
            Text(tr("Add people"), modifier = Modifier.semantics { heading() }, color = tokens.text,
                style = MaterialTheme.typography.headlineSmall)
            // The picker runs in single mode: one tap sends that person to `addToGroup` and closes
            // the picker. No `exclude` set is passed, so current members still appear in the
            // results.
            PeoplePicker(vm, social, emptyList(), emptySet(), single = true) { p ->
                vm.addToGroup(p); pickerOpen = false
            }
        }
    }
    // The member awaiting removal is kept in state, so this dialog outlives the row that opened
    // it. Confirming or cancelling clears that state and closes the dialog.
    confirmRemove?.let { m -> AlertDialog(onDismissRequest = { confirmRemove = null },
        title = { Text(tr("Remove {0}?", m.name)) },
        text = { Text("They will no longer see new messages in this group.") },
        confirmButton = { TextButton(onClick = { vm.removeFromGroup(m); confirmRemove = null }) { Text(tr("Remove"), color = tokens.error) } },
        dismissButton = { TextButton(onClick = { confirmRemove = null }) { Text("Cancel") } },
    ) }
    // Confirming first closes the dialog and then calls `leaveGroup` with `dismiss`, so
    // `leaveGroup` decides when the info sheet closes.
    if (confirmLeave) AlertDialog(onDismissRequest = { confirmLeave = false },
        title = { Text("Leave group?") },
        text = { Text("You'll stop receiving messages. Only the admin can add you back.") },
        confirmButton = { TextButton(onClick = { confirmLeave = false; vm.leaveGroup(dismiss) }) { Text(tr("Leave"), color = tokens.error) } },
        dismissButton = { TextButton(onClick = { confirmLeave = false }) { Text("Cancel") } },
    )
}
