/*
 * Lets the user manage the word list held by HiddenWords. A text field and Add button put in a new
 * entry, and each stored word is listed with a button that removes it. The typed entry lives only
 * in this composable and is cleared only when HiddenWords.add returns true, so an entry it rejects
 * stays in the field to edit.
 */
package app.momentum.spaces

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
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
import androidx.compose.ui.unit.dp
import app.momentum.design.Momentum
import app.momentum.design.RoleIcon
import app.momentum.design.tr

/** Personal controls' hidden words: add a word or phrase, and the list with each one's remove. */
@Composable
internal fun HiddenWordsSection() {
    val tokens = Momentum.tokens
    var entry by remember { mutableStateOf("") }
    Column(verticalArrangement = Arrangement.spacedBy(8.dp)) {
        Text(tr("Hidden words"), color = tokens.text, style = MaterialTheme.typography.titleMedium)
        Text(tr("Replies that hold one of these fold on this phone."), color = tokens.muted, style = MaterialTheme.typography.bodySmall)
        Row(verticalAlignment = Alignment.CenterVertically) {
            OutlinedTextField(entry, { entry = it }, Modifier.weight(1f), label = ComposableSingletonsPersonalControlsUiKt.wordOrPhraseLabel, singleLine = true)
            // A false result from add leaves the field untouched; nothing here trims or checks the
            // text first.
            TextButton(onClick = { if (HiddenWords.add(entry)) entry = "" }, content = ComposableSingletonsPersonalControlsUiKt.addLabel)
        }
        HiddenWords.words.forEach { word ->
            Row(verticalAlignment = Alignment.CenterVertically) {
                Text(word, Modifier.weight(1f), color = tokens.text)
                // Each remove button's description names its word, so screen readers can tell the
                // buttons apart.
                IconButton(onClick = { HiddenWords.remove(word) }) { RoleIcon("close", tr("Remove {0}", word), tint = tokens.muted) }
            }
        }
    }
}
