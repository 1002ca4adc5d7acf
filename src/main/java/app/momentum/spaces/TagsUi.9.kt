package app.momentum.spaces

import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.semantics.Role
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.semantics.stateDescription
import androidx.compose.ui.unit.dp
import app.momentum.design.MomentumTokens
import app.momentum.design.tr

/** Tag rules body: who may tag you, manual approval toggle, and the review button. */
@Composable
fun TagRulesSettingsContent(tokens: MomentumTokens, model: ProfileViewModel, state: MutableState<Boolean>) {
    Column(Modifier.fillMaxWidth(),
        verticalArrangement = Arrangement.Top,
        horizontalAlignment = Alignment.Start) {
        Text(tr("Who can tag or mention you"),
            modifier = Modifier.padding(start = 16.dp, top = 14.dp, end = 16.dp),
            color = tokens.text, style = MaterialTheme.typography.titleSmall)
        Row(Modifier.padding(horizontal = 16.dp, vertical = 10.dp),
            horizontalArrangement = Arrangement.spacedBy(8.dp),
            verticalAlignment = Alignment.Top) {
            // The first of each pair is the stored value, compared with model.tagsFrom and passed
            // to setTagRules; only the second goes through tr. If tagsFrom matches none of the
            // three, no chip is shown as selected.
            listOf("everyone" to "Everyone",
                "following" to "People you follow",
                "none" to "No one").forEach { (v, label) ->
                val on = model.tagsFrom == v
                // The click lambda is remembered per model and value, so each chip keeps the same
                // handler across recompositions.
                Text(tr(label),
                    modifier = Modifier.clip(RoundedCornerShape(50))
                        .background(if (on) tokens.selected else tokens.raised)
                        .clickable(role = androidx.compose.ui.semantics.Role.RadioButton,
                            onClick = remember(model, v) { { model.setTagRules(tagsFrom = v) } })
                        .semantics {
                            // With the RadioButton role, this lets a screen reader announce which
                            // chip is on; otherwise only the colour shows it.
                            stateDescription = if (on) "Selected" else "Not selected"
                        }
                        .heightIn(min = 40.dp)
                        .padding(horizontal = 12.dp, vertical = 10.dp),
                    color = if (on) tokens.onAction else tokens.text,
                    style = MaterialTheme.typography.labelLarge)
            }
        }
        // The handler sets only tagsManual; tagsFrom is left to the chips above.
        EditToggle("Approve tags by hand",
            "Posts you're tagged or mentioned in wait for you before they show on your profile.",
            model.tagsManual,
            remember(model) { { v: Boolean -> model.setTagRules(tagsManual = v) } })
        Text(tr("Spaces applies these when it checks your tags. Tags from people you haven't allowed are removed."),
            modifier = Modifier.padding(horizontal = 16.dp, vertical = 8.dp),
            color = tokens.muted, style = MaterialTheme.typography.bodySmall)
        // This only sets the caller's flag to true; nothing here resets it.
        TextButton(onClick = remember { { state.value = true } },
            modifier = Modifier.padding(horizontal = 6.dp)
                .heightIn(min = 48.dp)) {
            // The count is added only when positive, e.g. 3 gives "Review tags · 3 waiting"; zero
            // shows the bare label.
            Text(tr("Review tags") +
                    if (model.pendingTags > 0) " · ${model.pendingTags} waiting" else "",
                color = tokens.selected)
        }
    }
}
