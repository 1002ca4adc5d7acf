/*
 * Shows a modal bottom sheet that sends a share request's text and photo into one of the user's
 * chats, or hands the request to the system share sheet. Each time it is shown for a request, it
 * clears the inbox view model's per-chat share status map and reloads conversations. The chat list
 * is filtered by a search query, and each row reads its status string from that map, keyed by
 * inbox.key, to pick its trailing control, whether it accepts taps and what it announces to
 * accessibility services. Dismissing the sheet and pressing the header button both call onDone.
 */
package app.momentum.spaces

import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.items
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.BottomSheetDefaults
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.ExperimentalMaterial3Api
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.ModalBottomSheet
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.material3.rememberModalBottomSheetState
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.semantics.LiveRegionMode
import androidx.compose.ui.semantics.Role
import androidx.compose.ui.semantics.contentDescription
import androidx.compose.ui.semantics.heading
import androidx.compose.ui.semantics.liveRegion
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.semantics.stateDescription
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp

import app.momentum.design.Geometry
import app.momentum.design.Momentum
import app.momentum.design.RoleIcon
import app.momentum.design.tr

/** Forward shared/composed content into one of the user's chats. */
@OptIn(ExperimentalMaterial3Api::class)
@Composable
fun SendToSheet(inbox: InboxViewModel, request: ShareRequest, onDone: () -> Unit) {
    val tokens = Momentum.tokens
    val context = LocalContext.current
    // rememberSaveable keeps the typed query across configuration changes; the empty default means
    // no filtering.
    var query by rememberSaveable { mutableStateOf("") }
    // Keyed on request, so this runs again only when a different request arrives. Clearing
    // shareStatus first stops "sent" or "failed" marks from an earlier request showing on this
    // one; refresh then reloads the conversation list.
    LaunchedEffect(request) {
        inbox.shareStatus.clear()
        inbox.refresh()
    }
    // A blank query, including one of only spaces, keeps every chat. Otherwise the match is a
    // case-insensitive substring of the title or displayId, and a null displayId never matches;
    // for example, "ann" matches the title "Joanna".
    val filtered = inbox.conversations.filter { c ->
        query.isBlank() || c.title.contains(query, true) || (c.displayId?.contains(query, true) == true)
    }
    // Becomes true as soon as any chat's status is "sent", which relabels the header button from
    // Close to Done; both labels call onDone.
    val sentAny = inbox.shareStatus.values.any { it == "sent" }

    // skipPartiallyExpanded opens the sheet fully expanded. Swiping it away or tapping the scrim
    // goes through onDismissRequest, which ends the flow the same way the header button does.
    ModalBottomSheet(
        onDismissRequest = onDone,
        sheetState = rememberModalBottomSheetState(skipPartiallyExpanded = true),
        shape = RoundedCornerShape(topStart = Geometry.sheet, topEnd = Geometry.sheet),
        containerColor = tokens.surface,
        dragHandle = { BottomSheetDefaults.DragHandle(color = tokens.muted) },
    ) {
        Column(Modifier.padding(horizontal = 16.dp), verticalArrangement = Arrangement.spacedBy(12.dp)) {
            Row(verticalAlignment = Alignment.CenterVertically) {
                // weight(1f) lets the title take the free width, which pushes the button to the
                // trailing edge; heading() marks it as a heading for screen readers.
                Text(
                    tr("Send to"),
                    style = MaterialTheme.typography.headlineSmall,
                    fontWeight = FontWeight.SemiBold,
                    color = tokens.text,
                    modifier = Modifier
                        .weight(1f)
                        .semantics { heading() },
                )
                TextButton(onClick = onDone) {
                    Text(
                        tr(if (sentAny) "Done" else "Close"),
                        color = tokens.selected,
                        fontWeight = FontWeight.SemiBold,
                    )
                }
            }

            // The content being shared.
            Surface(
                modifier = Modifier.fillMaxWidth(),
                shape = RoundedCornerShape(18.dp),
                color = tokens.raised,
            ) {
                // The preview shows the request's title and at most three lines of its text,
                // ellipsized; the photo is not previewed.
                Column(Modifier.padding(14.dp), verticalArrangement = Arrangement.spacedBy(4.dp)) {
                    Text(
                        request.title,
                        style = MaterialTheme.typography.labelLarge,
                        color = tokens.cyan,
                    )
                    Text(request.text, style = MaterialTheme.typography.bodyMedium, color = tokens.text, maxLines = 3, overflow = TextOverflow.Ellipsis)
                }
            }

            OutlinedTextField(
                value = query,
                onValueChange = { query = it },
                modifier = Modifier.fillMaxWidth(),
                placeholder = { Text(tr("Search chats")) },
                leadingIcon = { RoleIcon("search", null, tint = tokens.muted) },
                shape = RoundedCornerShape(24.dp),
                singleLine = true,
            )

            // The height cap makes long chat lists scroll inside 360 dp instead of stretching the
            // sheet.
            LazyColumn(
                modifier = Modifier.fillMaxWidth().heightIn(max = 360.dp),
                verticalArrangement = Arrangement.spacedBy(4.dp),
            ) {
                // This placeholder shows only when there are no conversations at all. If chats
                // exist but none match the query, the list is simply empty. The loading flag
                // chooses between the two messages.
                if (inbox.conversations.isEmpty()) {
                    item {
                        Text(
                            tr(if (inbox.loading) "Loading your chats…" else "No chats yet. Start one in Inbox, then share here."),
                            color = tokens.muted,
                            style = MaterialTheme.typography.bodyMedium,
                            modifier = Modifier.padding(vertical = 12.dp),
                        )
                    }
                }
                // Rows use the same inbox.key that indexes shareStatus, so a chat keeps its status
                // and identity when the filter adds or removes rows around it.
                items(filtered, key = { inbox.key(it) }) { chat ->
                    val dest = inbox.key(chat)
                    val status = inbox.shareStatus[dest]
                    // Only untouched chats and failed ones accept taps. Rows that are "sending" or
                    // "sent" are disabled, so the same request cannot be sent to one chat twice
                    // while a send is in flight or done.
                    val actionable = status == null || status == "failed"
                    // This text becomes the row's stateDescription. An untouched chat gets an
                    // empty description, while a failed one tells the user that tapping retries.
                    val outcome = when (status) {
                        "sent" -> "Sent"
                        "sending" -> "Sending"
                        "failed" -> "Not sent, tap to try again"
                        else -> ""
                    }
                    // A tap sends only request.text and request.photo to the chat; request.title
                    // is shown in the preview but not passed to shareTo.
                    Row(
                        modifier = Modifier
                            .fillMaxWidth()
                            .heightIn(min = 64.dp)
                            .clip(RoundedCornerShape(16.dp))
                            .clickable(
                                enabled = actionable,
                                role = Role.Button,
                            ) { inbox.shareTo(chat, request.text, request.photo) }
                            .semantics { stateDescription = outcome }
                            .padding(horizontal = 4.dp, vertical = 6.dp),
                        verticalAlignment = Alignment.CenterVertically,
                        horizontalArrangement = Arrangement.spacedBy(12.dp),
                    ) {
                        // The 44-unit avatar matches the 44 dp circle in the "More apps" row, so
                        // the two kinds of row line up.
                        Avatar(chat.title, isGroup = chat.isGroup, size = 44)
                        Column(Modifier.weight(1f)) {
                            Text(chat.title, style = MaterialTheme.typography.titleSmall, color = tokens.text, maxLines = 1, overflow = TextOverflow.Ellipsis)
                            // Groups are labelled "Group"; direct chats show their displayId, or
                            // an empty line when it is null.
                            Text(
                                if (chat.isGroup) tr("Group") else chat.displayId ?: "",
                                style = MaterialTheme.typography.bodySmall,
                                color = tokens.muted,
                                maxLines = 1,
                            )
                        }
                        // The trailing control follows the status: a spinner while sending, a
                        // polite live-region "Sent ✓" that screen readers announce when it
                        // appears, "Retry" after a failure, and a filled "Send" pill for any other
                        // value, including none.
                        when (status) {
                            "sending" -> CircularProgressIndicator(
                                modifier = Modifier.size(20.dp),
                                strokeWidth = 2.dp,
                                color = tokens.selected,
                            )
                            "sent" -> Text(
                                tr("Sent ✓"),
                                style = MaterialTheme.typography.labelLarge,
                                color = tokens.success,
                                modifier = Modifier.semantics { liveRegion = LiveRegionMode.Polite },
                            )
                            "failed" -> Text(tr("Retry"), style = MaterialTheme.typography.labelLarge, color = tokens.error)
                            else -> Text(
                                tr("Send"),
                                style = MaterialTheme.typography.labelLarge,
                                color = tokens.onAction,
                                modifier = Modifier.clip(RoundedCornerShape(50)).background(tokens.action).padding(horizontal = 16.dp, vertical = 8.dp),
                            )
                        }
                    }
                }
            }

            // The off-Momentum path: hand the request to the system share sheet.
            Row(
                modifier = Modifier
                    .fillMaxWidth()
                    .heightIn(min = 56.dp)
                    .clip(RoundedCornerShape(16.dp))
                    .clickable(role = Role.Button) {
                        // This row is always enabled and ignores per-chat status, so the request
                        // can go to other apps before or after it has been sent to chats. The
                        // context comes from LocalContext, captured during composition.
                        MomentumShare.systemShare(context, request)
                    }
                    .semantics(mergeDescendants = true) { contentDescription = "Share to other apps" }
                    .padding(horizontal = 4.dp),
                verticalAlignment = Alignment.CenterVertically,
                horizontalArrangement = Arrangement.spacedBy(12.dp),
            ) {
                // The 44 dp circle matches the chat avatars' size, so the icon sits in the same
                // column as them.
                Box(
                    Modifier.size(44.dp).clip(CircleShape).background(tokens.raised),
                    contentAlignment = Alignment.Center,
                ) { RoleIcon("share-momentum", null, tint = tokens.text, size = 20.dp) }
                // weight(1f) pushes the chevron to the trailing edge. The icons pass null
                // descriptions because the row's merged contentDescription already names the
                // action.
                Text(tr("More apps"), modifier = Modifier.weight(1f), style = MaterialTheme.typography.titleSmall, color = tokens.text)
                RoleIcon("chevron-right", null, tint = tokens.muted, size = 20.dp)
            }
            // Adds 24 dp of empty space below the last row so it does not sit flush against the
            // bottom edge of the sheet.
            Spacer(Modifier.size(24.dp))
        }
    }
}
