/*
 * Shows a profile's highlights as a horizontal row, together with the dialogs that act on them.
 * HighlightsRow asks ProfileViewModel to load highlights whenever the profile id changes and reads
 * them back from its highlights map. Local state records which highlight is playing, which awaits
 * removal and whether the new-highlight dialog is open. NewHighlightDialog loads the archive,
 * collects a title and the ids of the chosen stories, and passes them to createHighlight.
 */
package app.momentum.spaces

import androidx.compose.foundation.ExperimentalFoundationApi
import androidx.compose.foundation.clickable
import androidx.compose.foundation.combinedClickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.lazy.LazyRow
import androidx.compose.foundation.selection.toggleable
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.Checkbox
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateListOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.semantics.Role
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import app.momentum.account.Highlight
import app.momentum.account.Profile
import app.momentum.design.Momentum
import app.momentum.design.tr

/**
 * A profile's highlights under its header: a tap plays one in the story viewer; on your own, "New"
 * makes one from your archived stories and a long press removes one.
 */
@OptIn(ExperimentalFoundationApi::class)
@Composable
internal fun HighlightsRow(p: Profile, profiles: ProfileViewModel, social: SocialViewModel) {
    val tokens = Momentum.tokens
    // The load reruns when the profile id changes; until the map holds that id, the row shows no
    // highlights.
    LaunchedEffect(p.id) { profiles.loadHighlights(p.id) }
    val items = profiles.highlights[p.id].orEmpty()
    // The playing highlight is held by index into items, not by id.
    val playing = remember { mutableStateOf<Int?>(null) }
    val deleting = remember { mutableStateOf<Highlight?>(null) }
    var creating by remember { mutableStateOf(false) }
    LazyRow(horizontalArrangement = Arrangement.spacedBy(12.dp)) {
        // The New tile appears only on your own profile and uses the fixed key "new".
        if (p.isOwner) item("new") {
            Column(Modifier.width(64.dp).clickable(onClickLabel = tr("New highlight")) { creating = true }, horizontalAlignment = Alignment.CenterHorizontally) {
                ProfileAvatar("+", null, social, 56.dp)
                Text(tr("New"), color = tokens.text, style = MaterialTheme.typography.labelMedium)
            }
        }
        // Items are keyed by highlight id, so tiles keep their identity when the list changes.
        items(items.size, key = HighlightsRowItemKey({ _, h -> (h as Highlight).id }, items), contentType = HighlightsRowItemType(items)) { i ->
            val h = items[i]
            Column(
                Modifier.width(64.dp).combinedClickable(
                    onClickLabel = tr("Play {0}", h.title),
                    onLongClickLabel = if (p.isOwner) tr("Remove {0}", h.title) else null,
                    onLongClick = if (p.isOwner) HighlightDeleteAction(h, deleting) else null,
                    onClick = HighlightPlayingAction(i, playing),
                ),
                horizontalAlignment = Alignment.CenterHorizontally,
            ) {
                ProfileAvatar(h.coverStory.caption, null, social, 56.dp)
                Text(h.title, color = tokens.text, maxLines = 1, overflow = TextOverflow.Ellipsis, style = MaterialTheme.typography.labelMedium)
            }
        }
    }
    // getOrNull guards a stale index: playing index 3 after the list shrinks to 2 shows nothing.
    // The viewer gets one person holding the highlight's stories, starting at 0, and closing it
    // clears playing.
    playing.value?.let { i ->
        items.getOrNull(i)?.let { h -> StoryViewer(listOf(StoryPerson(p.id, p.displayName, h.stories, p.isOwner)), 0, social) { playing.value = null } }
    }
    // Confirm deletes, then closes the dialog; dismissing or Cancel only clears the pending
    // highlight.
    deleting.value?.let { h ->
        AlertDialog(
            onDismissRequest = { deleting.value = null },
            title = { Text(tr("Remove {0}?", h.title)) },
            confirmButton = { TextButton(onClick = { profiles.deleteHighlight(h); deleting.value = null }) { Text(tr("Remove"), color = tokens.error) } },
            dismissButton = { TextButton(onClick = { deleting.value = null }) { Text(tr("Cancel")) } },
        )
    }
    if (creating) NewHighlightDialog(profiles) { creating = false }
}

/** A title and the archived stories to put in a new highlight. */
@Composable
private fun NewHighlightDialog(profiles: ProfileViewModel, dismiss: () -> Unit) {
    val tokens = Momentum.tokens
    // The archive is requested each time the dialog opens.
    LaunchedEffect(Unit) { profiles.loadArchive() }
    var title by remember { mutableStateOf("") }
    // Chosen story ids live only in the dialog and are lost when it closes.
    val chosen = remember { mutableStateListOf<String>() }
    AlertDialog(
        onDismissRequest = dismiss,
        title = { Text(tr("New highlight")) },
        text = {
            Column {
                OutlinedTextField(title, { title = it }, label = { Text(tr("Title")) }, singleLine = true)
                profiles.archive.orEmpty().forEach { story ->
                    Row(
                        Modifier.fillMaxWidth().heightIn(min = 48.dp)
                            .toggleable(story.id in chosen, role = Role.Checkbox) { if (it) chosen += story.id else chosen -= story.id },
                        verticalAlignment = Alignment.CenterVertically,
                    ) {
                        Checkbox(story.id in chosen, null)
                        Text(story.caption, Modifier.padding(start = 8.dp), color = tokens.text, maxLines = 1, overflow = TextOverflow.Ellipsis)
                    }
                }
            }
        },
        confirmButton = { TextButton(onClick = { profiles.createHighlight(title, chosen.toList(), dismiss) }) { Text(tr("Add")) } },
        dismissButton = { TextButton(onClick = dismiss) { Text(tr("Cancel")) } },
    )
}
