package app.momentum.spaces

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.Button
import androidx.compose.material3.FilterChip
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import app.momentum.design.Momentum
import app.momentum.design.tr

/**
 * The social terms prompt ([SocialViewModel.askTerms]) and the composer for the open
 * [SocialViewModel.draft]: who it is posted as, its text (and a Pulse thread's further parts), what
 * publishing is doing, and Post / Cancel.
 */
@Composable
fun ComposerHost(social: SocialViewModel) {
    val tokens = Momentum.tokens
    if (social.askTerms != null) {
        AlertDialog(
            onDismissRequest = DismissTermsAction(social),
            title = { Text(tr("Posting on Momentum")) },
            text = { Text(tr("Keep it kind and lawful: posts that break the community rules are removed.")) },
            confirmButton = { TextButton(onClick = AcceptTermsAction(social)) { Text(tr("Agree")) } },
            dismissButton = { TextButton(onClick = DismissTermsAction(social)) { Text(tr("Not now")) } },
        )
    }
    val draft = social.draft ?: return
    Column(
        Modifier.fillMaxSize().background(tokens.bg).padding(16.dp),
        verticalArrangement = Arrangement.spacedBy(12.dp),
    ) {
        Row(Modifier.fillMaxWidth(), horizontalArrangement = Arrangement.SpaceBetween) {
            TextButton(onClick = { social.closeDraft() }) { Text(tr("Cancel")) }
            Button(onClick = PublishAction(social), enabled = draft.status == null && draft.text.isNotBlank()) { Text(tr("Post")) }
        }
        // Post as yourself or as a page you may post for (tags, thread parts and sound don't go with a page).
        social.postAs?.takeIf { it.isNotEmpty() }?.let { orgs ->
            Row(horizontalArrangement = Arrangement.spacedBy(8.dp)) {
                FilterChip(draft.asOrg == null, { social.postAsOrg(null) }, { Text(tr("Yourself")) })
                orgs.forEach { org -> FilterChip(draft.asOrg?.id == org.id, { social.postAsOrg(org) }, { Text(org.name) }) }
            }
        }
        OutlinedTextField(
            value = draft.text,
            onValueChange = { text -> social.editDraft { it.copy(text = text) } },
            label = { Text(tr("What's happening?")) },
            modifier = Modifier.fillMaxWidth(),
        )
        // A Pulse thread's further parts, each posted as a reply to the one before.
        draft.extra.forEachIndexed { i, part ->
            OutlinedTextField(
                value = part,
                onValueChange = { text -> social.editDraft { d -> d.copy(extra = d.extra.toMutableList().also { it[i] = text }) } },
                label = { Text(tr("Next in the thread")) },
                modifier = Modifier.fillMaxWidth(),
            )
        }
        if (draft.kind == "pulse" && draft.asOrg == null) {
            TextButton(onClick = { social.editDraft { it.copy(extra = it.extra + "") } }) { Text(tr("Add to thread")) }
        }
        draft.status?.let { Text(it, color = tokens.muted) }
        draft.error?.let { Text(it, color = tokens.error) }
    }
}
