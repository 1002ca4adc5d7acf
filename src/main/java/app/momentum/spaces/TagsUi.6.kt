package app.momentum.spaces

import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyListScope
import androidx.compose.foundation.lazy.items
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.semantics.heading
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import app.momentum.design.MomentumTokens
import app.momentum.design.tr

// Lazy list sections of the tags sheet: the heading and explanation,
// the loading and empty states, and the pending and approved tag rows.
fun LazyListScope.tagsSheetItems(
    mine: ProfileViewModel,
    t: MomentumTokens,
    vm: SocialViewModel, onOpen: (ProfileViewModel.TagItem) -> Unit,
) {
    item {
        Text(
            tr("Tags and mentions"),
            color = t.text, style = MaterialTheme.typography.titleLarge,
            fontWeight = FontWeight.Bold,
            modifier = Modifier.semantics { heading() },
        )
        Text(
            tr("A post shows on your profile's Tagged tab only after you approve it. Change who can tag you in Settings \u203a Privacy."),
            color = t.muted, style = MaterialTheme.typography.bodySmall,
            modifier = Modifier.padding(top = 2.dp),
        )
    }
    val tags = mine.tags
    // Null means the tags are still loading, so only the spinner follows the heading.
    if (tags == null) {
        item {
            Box(Modifier.fillMaxWidth().padding(32.dp), contentAlignment = Alignment.Center) {
                CircularProgressIndicator(color = t.selected)
            }
        }
        return
    }
    // An empty list is a finished load with nothing to show, unlike null.
    if (tags.isEmpty()) {
        item { Text(tr("No tags yet."), color = t.muted, modifier = Modifier.padding(vertical = 24.dp)) }
        return
    }
    // Unapproved tags go to pending, approved ones to live, and each keeps its original order.
    val (pending, live) = tags.partition { !it.tag.approved }
    // A group's label appears only when the group has rows.
    if (pending.isNotEmpty()) {
        item {
            Text(
                tr("Waiting for you"), color = t.cyan, style = MaterialTheme.typography.labelMedium,
                modifier = Modifier.padding(top = 8.dp).semantics { heading() },
            )
        }
        // The "w:" and "a:" prefixes keep keys unique across both groups, so a tag that moves to
        // approved gets a new key and a fresh row instead of reusing its pending row's state.
        items(pending, key = { "w:${it.tag.id}" }) { item ->
            TagRow(item, mine, vm) { onOpen(item) }
        }
    }
    if (live.isNotEmpty()) {
        item {
            Text(
                tr("On your profile"), color = t.cyan, style = MaterialTheme.typography.labelMedium,
                modifier = Modifier.padding(top = 8.dp).semantics { heading() },
            )
        }
        items(live, key = { "a:${it.tag.id}" }) { item ->
            TagRow(item, mine, vm) { onOpen(item) }
        }
    }
}
