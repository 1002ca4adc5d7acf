/*
 * Renders the people-management screen for the organization held by a PeopleViewModel. It shows
 * members, email and phone invite entry, pending invites, access requests and recently removed
 * members, all read from view-model properties on each recomposition. Most taps call view-model
 * methods directly. Destructive actions instead store a prompt and a callback in the local confirm
 * state, and a dialog at the end of PeopleScreen runs that callback only on Confirm. The list is
 * built with a section helper that emits a label item before its rows, and two PersonRow overloads
 * draw each row: one loads an image from a user, the other shows plain initials.
 */
package app.momentum.spaces

import androidx.activity.compose.BackHandler
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.WindowInsets
import androidx.compose.foundation.layout.safeDrawing
import androidx.compose.foundation.layout.windowInsetsPadding
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.LazyListScope
import androidx.compose.foundation.lazy.items
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.outlined.Undo
import androidx.compose.material.icons.outlined.Block
import androidx.compose.material.icons.outlined.Check
import androidx.compose.material.icons.outlined.Close
import androidx.compose.material.icons.outlined.DeleteForever
import androidx.compose.material.icons.outlined.PersonRemove
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.semantics.LiveRegionMode
import androidx.compose.ui.semantics.heading
import androidx.compose.ui.semantics.liveRegion
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.unit.dp
import app.momentum.design.Momentum
import app.momentum.design.tr

@Composable
fun PeopleScreen(vm: PeopleViewModel, close: () -> Unit) {
    val tokens = Momentum.tokens
    val filePreview = LocalFilePreview.current
    // The system back gesture and the top-left button both call close, so every way of leaving the
    // screen goes through the one callback supplied by the caller.
    BackHandler(onBack = close)

    // Pending confirmation: the message to show and the action to run once confirmed.
    var confirm by remember { mutableStateOf<Pair<String, () -> Unit>?>(null) }

    // The column fills the screen over the theme background and is then padded by the safe-drawing
    // insets, so the header and list stay clear of system bars and cutouts.
    Column(
        Modifier
            .fillMaxSize()
            .background(tokens.bg)
            .windowInsetsPadding(WindowInsets.safeDrawing)
            .readableWidth(),
    ) {
        Row(
            Modifier.fillMaxWidth().padding(4.dp),
            verticalAlignment = Alignment.CenterVertically,
        ) {
            // Back button with a 48dp touch target; its label is a plain text glyph rather than an
            // icon.
            IconButton(onClick = close, modifier = Modifier.size(48.dp)) {
                @Suppress("DEPRECATION") Text("<", color = tokens.text)
            }
            Column(Modifier.weight(1f)) {
                Text(
                    tr("People"),
                    style = MaterialTheme.typography.titleLarge,
                    color = tokens.text,
                    modifier = Modifier.semantics { heading() },
                )
                // The organization name appears under the title only once vm.org is non-null, so
                // before that the header shows the title alone.
                vm.org?.let {
                    Text(it.name, style = MaterialTheme.typography.bodySmall, color = tokens.muted)
                }
            }

            // This small spinner reports vm.busy without hiding the list, unlike vm.loading below,
            // which replaces the whole content with a large spinner.
            if (vm.busy) CircularProgressIndicator(
                Modifier
                    .padding(end = 12.dp)
                    .size(20.dp),
                color = tokens.selected,
                strokeWidth = 2.dp,
            )
        }

        // Errors and notices each show only when non-null, and both can appear at once with the
        // error first. The polite live region makes screen readers announce a new message without
        // cutting off speech already in progress.
        vm.error?.let {
            Text(
                it,
                color = tokens.error,
                modifier = Modifier.padding(horizontal = 16.dp, vertical = 6.dp)
                    .semantics { liveRegion = LiveRegionMode.Polite },
            )
        }
        vm.notice?.let {
            Text(
                it,
                color = tokens.success,
                modifier = Modifier.padding(horizontal = 16.dp, vertical = 6.dp)
                    .semantics { liveRegion = LiveRegionMode.Polite },
            )
        }

        // vm.loading takes precedence over vm.org: while loading, only a centered spinner is
        // shown. The list is built only when loading is false and an organization is present.
        if (vm.loading) {
            Box(Modifier.fillMaxSize(), Alignment.Center) {
                CircularProgressIndicator(color = tokens.selected)
            }
        } else if (vm.org == null) {
        } else {
            LazyColumn(
                Modifier.fillMaxSize(),
                contentPadding = PaddingValues(bottom = 24.dp),
            ) {
                // Each section emits its label item first, then an EmptyLine item when its list is
                // empty. It then adds one row per entry; items() with an empty list adds nothing,
                // so an empty section is the label plus one line.
                section(tr("Members")) {
                    if (vm.members.isEmpty()) item { EmptyLine(tr("No members yet.")) }
                    // Rows are keyed by user_id, so scroll position and per-row state follow a
                    // member when the list is reordered or changes.
                    items(vm.members, key = { it.user_id }) { member ->
                        val canModify = vm.canModify && vm.userId != member.user_id
                        // canModify, computed just above, combines the view-model permission with
                        // a check that this row is not the signed-in user, so the remove button is
                        // disabled on your own row. Initials fall back to the first two characters
                        // of identity, uppercased, when member.user.initials() is null; for
                        // example identity "ab12" gives "AB".
                        PersonRow(
                            user = member.user,
                            meta = "${member.role} · ${member.status}",
                            initials = member.user.initials() ?: member.identity.take(2).uppercase(),
                            setupImage = filePreview::setupImage,
                        ) {
                            // Removal is not run on tap. The tap stores the prompt and a closure
                            // over this member in confirm, which opens the dialog, and
                            // vm.removeMember runs only if the user confirms.
                            IconButton(onClick = {
                                confirm = tr("Remove this member?") to { vm.removeMember(member) }
                            }, enabled = canModify) {
                                Icon(
                                    Icons.Outlined.PersonRemove,
                                    contentDescription = tr("Remove this member?"),
                                    tint = tokens.muted,
                                )
                            }
                        }
                    }
                }

                // Group heading placed above the email, phone and address-book invite rows, styled
                // larger than the section labels beneath it.
                item {
                    Text(
                        "Invites",
                        style = MaterialTheme.typography.titleSmall,
                        color = tokens.muted,
                        modifier = Modifier.padding(start = 16.dp, top = 18.dp, bottom = 8.dp),
                    )
                }
                item { SectionLabel(tr("Invite by email")) }
                item {
                    Row(
                        Modifier.fillMaxWidth().padding(horizontal = 16.dp, vertical = 6.dp),
                        verticalAlignment = Alignment.CenterVertically,
                        horizontalArrangement = Arrangement.spacedBy(12.dp),
                    ) {
                        // The email field is editable only with modify permission and while the
                        // current notice does not begin with "An invite". A null notice becomes an
                        // empty string through orEmpty(), so it never matches and leaves the field
                        // enabled.
                        OutlinedTextField(
                            value = vm.username,
                            onValueChange = vm::setUsername,
                            label = { Text(tr("Email")) },
                            enabled = vm.canModify && !vm.notice.orEmpty()
                                .startsWith("An invite"),
                            singleLine = true,
                            modifier = Modifier.weight(1f),
                        )
                        // Enabled only once a non-blank username value exists. The phone row below
                        // follows the same rule with phone.
                        TextButton(
                            onClick = vm::sendEmailInvite,
                            enabled = vm.canModify && vm.username.isNotBlank(),
                        ) { Text(tr("Send")) }
                    }
                }
                item { SectionLabel(tr("Invite by phone")) }
                item {
                    Row(
                        Modifier.fillMaxWidth().padding(horizontal = 16.dp, vertical = 6.dp),
                        verticalAlignment = Alignment.CenterVertically,
                        horizontalArrangement = Arrangement.spacedBy(12.dp),
                    ) {
                        // Unlike the email field, the phone field depends only on vm.canModify,
                        // not on the notice text.
                        OutlinedTextField(
                            value = vm.phone,
                            onValueChange = vm::setPhone,
                            label = { Text(tr("Mobile")) },
                            enabled = vm.canModify,
                            singleLine = true,
                            modifier = Modifier.weight(1f),
                        )
                        TextButton(
                            onClick = vm::sendPhoneInvite,
                            enabled = vm.canModify && vm.phone.isNotBlank(),
                        ) { Text(tr("Send")) }
                    }
                }
                item { SectionLabel(tr("Invite from the device address book")) }
                item {
                    Row(
                        Modifier.fillMaxWidth().padding(horizontal = 16.dp, vertical = 6.dp),
                        verticalAlignment = Alignment.CenterVertically,
                        horizontalArrangement = Arrangement.spacedBy(12.dp),
                    ) {
                        // The address-book row only shows a fixed message and has no action
                        // attached.
                        Text(tr("Address book import is not available on this preview."))
                    }
                }

                section(tr("Pending in your organization")) {
                    if (vm.invites.isEmpty()) item { EmptyLine(tr("No invites.")) }
                    // Invites are keyed by id and use the text-only PersonRow overload, since they
                    // carry no user object. Name and initials both prefer email, then username.
                    // With neither, the name falls back to the translated "Invite" and the
                    // initials to "?". For example, username "ops" with no email gives initials
                    // "OP".
                    items(vm.invites, key = { it.id }) { invite ->
                        PersonRow(
                            name = invite.email ?: invite.username ?: tr("Invite"),
                            meta = invite.status,
                            initials = (invite.email ?: invite.username ?: "?").take(2)
                                .uppercase(),
                        ) {
                            // Revoke is enabled only with modify permission and for invites whose
                            // status text starts with "Pending"; any other status leaves the
                            // button disabled. When tapped, the revoke still passes through the
                            // confirmation dialog.
                            IconButton(
                                onClick = {
                                    confirm = tr("Revoke this invite?") to {
                                        vm.revokeInvite(invite)
                                    }
                                },
                                enabled = vm.canModify && invite.status.startsWith("Pending"),
                            ) {
                                Icon(
                                    Icons.Outlined.Close,
                                    contentDescription = tr("Revoke this invite?"),
                                    tint = tokens.muted,
                                )
                            }
                        }
                    }
                }

                section(tr("Pending access")) {
                    if (vm.requests.isEmpty()) item { EmptyLine(tr("No pending requests.")) }
                    // Requests are keyed by id. The name is the first non-null of the user's
                    // displayName, identity, username, email and external_id. If all are null, the
                    // name is empty.
                    items(vm.requests, key = { it.id }) { request ->
                        PersonRow(
                            user = request.user,
                            name = request.user?.displayName
                                ?: request.identity
                                ?: request.username
                                ?: request.email
                                ?: request.external_id.orEmpty(),
                            meta = request.status,
                            initials = request.initials(),
                            setupImage = filePreview::setupImage,
                        ) {
                            // Approval calls decideRequest with true immediately; only denial,
                            // below, goes through the confirmation dialog.
                            IconButton(
                                onClick = { vm.decideRequest(request, true) },
                                enabled = vm.canModify,
                            ) {
                                Icon(
                                    Icons.Outlined.Check,
                                    contentDescription = tr("Approve"),
                                    tint = tokens.muted,
                                )
                            }
                            // Denial stores a closure that calls decideRequest with false, so the
                            // request is denied only after the user confirms.
                            IconButton(
                                onClick = {
                                    confirm =
                                        tr("Deny this access request?") to {
                                            vm.decideRequest(
                                                request,
                                                false
                                            )
                                        }
                                },
                                enabled = vm.canModify,
                            ) {
                                Icon(
                                    Icons.Outlined.Block,
                                    contentDescription = tr("Deny this access request?"),
                                    tint = tokens.muted,
                                )
                            }
                        }
                    }
                }

                section(tr("Recently removed")) {
                    if (vm.removedMembers.isEmpty()) item { EmptyLine(tr("No removed members.")) }
                    // Removed members reuse the member row layout with muted set to true, which
                    // greys the name to set them apart from active members.
                    items(vm.removedMembers, key = { it.user_id }) { member ->
                        PersonRow(
                            user = member.user,
                            meta = "${member.role} · ${member.status}",
                            initials = member.user.initials()
                                ?: member.identity.take(2).uppercase(),
                            muted = true,
                            setupImage = filePreview::setupImage,
                        ) {
                            // The prompt joins the translated word, the display name and a
                            // question mark. For example, a display name of "Team Lead" gives
                            // "Restore Team Lead?" when the translation returns the word
                            // unchanged.
                            IconButton(
                                onClick = {
                                    confirm = "${tr("Restore")} ${member.user.displayName}?" to {
                                        vm.restoreMember(member)
                                    }
                                },
                                enabled = vm.canModify,
                            ) {
                                Icon(
                                    Icons.AutoMirrored.Outlined.Undo,
                                    contentDescription = tr("Restore"),
                                    tint = tokens.muted,
                                )
                            }
                            // Permanent deletion gets the error tint to mark it as the most
                            // destructive action, and it also runs only through the confirmation
                            // dialog.
                            IconButton(
                                onClick = {
                                    confirm =
                                        "${tr("Permanently delete")} ${member.user.displayName}?" to
                                            { vm.permanentlyDeleteMember(member) }
                                },
                                enabled = vm.canModify,
                            ) {
                                Icon(
                                    Icons.Outlined.DeleteForever,
                                    contentDescription = tr("Permanently delete"),
                                    tint = tokens.error,
                                )
                            }
                        }
                    }
                }
            }
        }
    }

    // The dialog is composed outside the Column and only while confirm holds a pair, which is
    // destructured into the message and its action. Confirm runs the action and then clears
    // confirm. An outside tap, back press or Cancel clears it without running anything.
    confirm?.let { (message, action) ->
        val dismiss = remember { { confirm = null } }
        // dismiss is remembered, so the same lambda instance is passed to onDismissRequest across
        // recompositions.
        AlertDialog(
            onDismissRequest = dismiss,
            confirmButton = {
                TextButton(onClick = {
                    action()
                    confirm = null
                }) { Text(tr("Confirm"), color = tokens.error) }
            },
            dismissButton = {
                TextButton(onClick = { confirm = null }) { Text(tr("Cancel"), color = tokens.muted) }
            },
            text = { Text(message) },
        )
    }
}

/**
 * Adds a label item, then whatever items content adds to the same LazyListScope. It is not
 * composable and only registers items, so it must be called inside the LazyColumn builder.
 */
private fun LazyListScope.section(title: String, content: LazyListScope.() -> Unit) {
    item { SectionLabel(title) }
    content()
}

/**
 * Section labels are marked as headings, so accessibility services can jump between sections.
 */
@Composable private fun SectionLabel(text: String) = Text(
    text,
    style = MaterialTheme.typography.labelSmall,
    color = Momentum.tokens.muted,
    modifier = Modifier.padding(start = 16.dp, top = 16.dp, bottom = 6.dp)
        .semantics { heading() },
)

/**
 * Draws a row with a 36dp circular avatar, the name over a smaller meta line, and a trailing slot
 * for action buttons. The avatar is loaded asynchronously through setupImage. The initials show on
 * the surface color both while loading and on error, and also serve as the image's content
 * description. name defaults to the user's displayName, or empty when user is null.
 */
@Composable
private fun PersonRow(
    user: UserJSON?,
    meta: String,
    initials: String,
    name: String = user?.displayName.orEmpty(),
    muted: Boolean = false,
    setupImage: suspend (UserJSON) -> String?,
    trailing: @Composable () -> Unit,
) {
    val tokens = Momentum.tokens
    Row(verticalAlignment = Alignment.CenterVertically) {
        // When user is null, the request lambda returns null without calling setupImage.
        AsyncImage(
            request = ImageSetupRequest { user?.let { setupImage(it) } },
            contentDescription = initials,
            modifier = Modifier.size(36.dp).clip(CircleShape),
            placeholder = {
                Box(Modifier.background(tokens.surface), Alignment.Center) {
                    Text(initials, style = MaterialTheme.typography.labelSmall, color = tokens.muted)
                }
            },
            error = {
                Box(Modifier.background(tokens.surface), Alignment.Center) {
                    Text(initials, style = MaterialTheme.typography.labelSmall, color = tokens.muted)
                }
            },
        )
        // The text column takes the remaining width through weight, which keeps the trailing
        // buttons pushed to the row's end.
        Column(Modifier.weight(1f)) {
            Text(name, color = if (muted) tokens.muted else tokens.text)
            Text(meta, style = MaterialTheme.typography.labelSmall, color = tokens.muted)
        }
        // The trailing content is wrapped in its own row, so several buttons line up horizontally.
        Row(verticalAlignment = Alignment.CenterVertically, content = { trailing() })
    }
}

/**
 * Same layout as the overload above, for entries without a user object. The avatar is a static
 * circle with initials and no image load.
 */
@Composable
private fun PersonRow(
    name: String,
    meta: String,
    initials: String,
    muted: Boolean = false,
    trailing: @Composable () -> Unit,
) {
    val tokens = Momentum.tokens
    Row(verticalAlignment = Alignment.CenterVertically) {
        Box(
            Modifier.size(36.dp).clip(CircleShape).background(tokens.surface),
            Alignment.Center,
        ) {
            Text(initials, style = MaterialTheme.typography.labelSmall, color = tokens.muted)
        }
        Column(Modifier.weight(1f)) {
            Text(name, color = if (muted) tokens.muted else tokens.text)
            Text(meta, style = MaterialTheme.typography.labelSmall, color = tokens.muted)
        }
        Row(verticalAlignment = Alignment.CenterVertically, content = { trailing() })
    }
}

/**
 * Muted one-line placeholder shown as the only item of a section whose list is empty.
 */
@Composable
private fun EmptyLine(text: String) = Text(
    text,
    color = Momentum.tokens.muted,
    style = MaterialTheme.typography.bodyMedium,
    modifier = Modifier.padding(start = 16.dp, top = 6.dp, bottom = 6.dp),
)
