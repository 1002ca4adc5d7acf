package app.momentum.spaces

import androidx.activity.compose.rememberLauncherForActivityResult
import androidx.activity.result.contract.ActivityResultContracts
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.text.selection.SelectionContainer
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.semantics.heading
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.text.font.FontFamily
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import app.momentum.account.PhoneInfo
import app.momentum.design.Momentum
import app.momentum.design.MomentumTokens
import app.momentum.design.tr

@Composable
private fun AboutSectionContent(tokens: MomentumTokens, info: PhoneInfo?) {
    Column(
        modifier = Modifier.padding(20.dp),
        verticalArrangement = Arrangement.spacedBy(6.dp),
    ) {
        Text(
            text = tr("Momentum device ID"),
            modifier = Modifier.semantics { heading() },
            style = MaterialTheme.typography.labelLarge,
            color = tokens.muted,
        )
        // Lets the user select and copy the ID. The monospace font keeps similar-looking
        // characters apart.
        SelectionContainer {
            Text(
                text = info?.deviceId ?: "—",
                style = MaterialTheme.typography.titleLarge,
                fontFamily = FontFamily.Monospace,
                fontWeight = FontWeight.SemiBold,
                color = tokens.text,
            )
        }
        Text(
            text =
                tr(
                    "This copy of Spaces made this ID itself. Momentum uses it to list your phones and to send this phone a particular update. It stays the same when the app updates.",
                ),
            style = MaterialTheme.typography.bodySmall,
            color = tokens.muted,
        )
    }
}

// ── Updates ──────────────────────────────────────────────────────────────────

@Composable
private fun UpdateCard(model: PhoneViewModel) {
    val tokens = Momentum.tokens
    val context = LocalContext.current
    // Called when the user comes back from the install-permission settings screen.
    val launcher =
        rememberLauncherForActivityResult(ActivityResultContracts.StartActivityForResult()) {
            // The activity result is never read, so the model gets only the context and must work
            // out the permission state again itself.
            model.permissionReturned(context)
        }
    Group {
        Column(
            modifier = Modifier.padding(20.dp),
            verticalArrangement = Arrangement.spacedBy(10.dp),
        ) {
            Text(
                text = tr("Updates"),
                modifier = Modifier.semantics { heading() },
                style = MaterialTheme.typography.titleSmall,
                fontWeight = FontWeight.SemiBold,
                color = tokens.text,
            )
            // The settings screen is opened through this launcher so that coming back from it runs
            // permissionReturned.
            UpdateBody(model, { openInstallPermission(context) { launcher.launch(it) } })
        }
    }
}
