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
 * [SocialViewModel.draft]: its text, what publishing is doing, and Post / Cancel.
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
        OutlinedTextField(
            value = draft.text,
            onValueChange = { text -> social.editDraft { it.copy(text = text) } },
            label = { Text(tr("What's happening?")) },
            modifier = Modifier.fillMaxWidth(),
        )
        draft.status?.let { Text(it, color = tokens.muted) }
        draft.error?.let { Text(it, color = tokens.error) }
    }
}
