package app.momentum.spaces

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.heightIn
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import app.momentum.design.Momentum
import app.momentum.design.tr

/** Settings › Privacy: the people you blocked, each with Unblock. */
@Composable
fun BlockedAccounts(profiles: ProfileViewModel) {
    val tokens = Momentum.tokens
    LaunchedEffect(Unit) { profiles.loadBlocked() }
    val blocked = profiles.blocked
    Column(verticalArrangement = Arrangement.spacedBy(8.dp)) {
        Text(tr("Blocked accounts"), color = tokens.text, style = MaterialTheme.typography.titleMedium)
        profiles.blockedError?.let { Text(it, color = tokens.error) }
        when {
            blocked == null -> if (profiles.blockedError == null) CircularProgressIndicator(color = tokens.selected)
            blocked.isEmpty() -> Text(tr("You haven't blocked anyone."), color = tokens.muted)
        }
        blocked.orEmpty().forEach { b ->
            Row(Modifier.heightIn(min = 48.dp), verticalAlignment = Alignment.CenterVertically) {
                Text(b.name, Modifier.weight(1f), color = tokens.text)
                TextButton(onClick = { profiles.unblock(b) }) { Text(tr("Unblock"), color = tokens.selected) }
            }
        }
    }
}
