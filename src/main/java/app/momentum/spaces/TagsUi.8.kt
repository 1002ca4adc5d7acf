package app.momentum.spaces

import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.semantics.heading
import androidx.compose.ui.semantics.semantics
import app.momentum.design.Momentum
import app.momentum.design.tr

/** Settings section for tags and mentions; opens the tags sheet on demand. */
@Composable
fun TagRulesSettings(profiles: ProfileViewModel) {
    val tokens = Momentum.tokens
    // Plain remember, not rememberSaveable, so an open sheet closes after a configuration change.
    var showTags by remember { mutableStateOf(false) }
    if (showTags) {
        // The lambda clears the flag on dismiss, removing the sheet from composition.
        TagsSheet(profiles, profiles.social, { showTags = false })
    }
    Text(
        tr("Tags and mentions"),
        modifier = Modifier.semantics { heading() },
        color = tokens.cyan,
        style = MaterialTheme.typography.labelMedium,
    )
    Surface(
        shape = MaterialTheme.shapes.medium,
        color = tokens.surface,
    ) {
        TextButton(onClick = { showTags = true }) {
            Text(tr("Tags and mentions"), color = tokens.text)
        }
    }
}
