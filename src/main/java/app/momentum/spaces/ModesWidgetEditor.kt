package app.momentum.spaces

import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.safeDrawingPadding
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.items
import androidx.compose.material3.Button
import androidx.compose.material3.Checkbox
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.mutableStateListOf
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import app.momentum.design.Momentum
import app.momentum.design.RoleIcon
import app.momentum.design.tr

/**
 * The Modes widget picker: every [available] mode with a tick, in the order picked, up to
 * [ModesWidget.MAX]. [save] gets the picked ids; [done] closes without saving.
 */
@Composable
fun ModesWidgetEditor(
    chosen: List<String>,
    available: List<ModesWidget.Entry>,
    done: () -> Unit,
    save: (List<String>) -> Unit,
) {
    val t = Momentum.tokens
    val picked = remember { mutableStateListOf<String>().apply { addAll(chosen) } }
    Column(Modifier.fillMaxSize().background(t.bg).safeDrawingPadding().padding(16.dp)) {
        Text(tr("Modes widget"), style = MaterialTheme.typography.titleLarge, color = t.text)
        Text(
            tr("Pick up to {0} modes. They show in the order you pick them.", ModesWidget.MAX),
            style = MaterialTheme.typography.bodyMedium,
            color = t.muted,
            modifier = Modifier.padding(top = 4.dp, bottom = 8.dp),
        )
        LazyColumn(Modifier.weight(1f)) {
            items(available, key = { it.id }) { entry ->
                val on = entry.id in picked
                val enabled = on || picked.size < ModesWidget.MAX
                val flip: () -> Unit = {
                    if (on) picked.remove(entry.id) else if (enabled) picked.add(entry.id)
                }
                Row(
                    Modifier.fillMaxWidth().heightIn(min = 48.dp).clickable(enabled = enabled) { flip() },
                    verticalAlignment = Alignment.CenterVertically,
                    horizontalArrangement = Arrangement.spacedBy(12.dp),
                ) {
                    RoleIcon(entry.icon, null, tint = t.text)
                    Text(tr(entry.label), color = if (enabled) t.text else t.muted, modifier = Modifier.weight(1f))
                    Checkbox(checked = on, onCheckedChange = { flip() }, enabled = enabled)
                }
            }
        }
        Row(Modifier.fillMaxWidth(), horizontalArrangement = Arrangement.End) {
            TextButton(onClick = done) { Text(tr("Cancel")) }
            Button(onClick = { save(picked.toList()) }, enabled = picked.isNotEmpty()) { Text(tr("Save")) }
        }
    }
}
