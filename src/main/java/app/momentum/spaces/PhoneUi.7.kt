package app.momentum.spaces

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.material3.Button
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.LinearProgressIndicator
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.semantics.LiveRegionMode
import androidx.compose.ui.semantics.liveRegion
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import app.momentum.account.InstallSource
import app.momentum.design.Momentum
import app.momentum.design.tr

// Update-status section of the phone UI: a message and buttons for each update state.
@Composable
private fun UpdateBody(model: PhoneViewModel, allowInstalls: () -> Boolean, compact: Boolean = false) {
    val tokens = Momentum.tokens
    val context = LocalContext.current
    // Read once into a local so every branch sees one value and the smart casts to each state's
    // fields compile.
    val state = model.update
    // Lets screen readers announce the status line when it changes.
    val spoken = Modifier.semantics { liveRegion = LiveRegionMode.Polite }
    when (state) {
        // Idle, up-to-date and failed share one layout. Idle shows only the button, with no status
        // line.
        UpdateState.Idle, UpdateState.UpToDate, is UpdateState.Failed -> {
            if (state is UpdateState.UpToDate) {
                Text(tr("Spaces is up to date."), modifier = spoken, color = tokens.text, style = MaterialTheme.typography.bodyMedium)
            }
            if (state is UpdateState.Failed) {
                Text(state.message, modifier = spoken, color = tokens.error, style = MaterialTheme.typography.bodyMedium)
            }
            Row(horizontalArrangement = Arrangement.spacedBy(8.dp), verticalAlignment = Alignment.Top) {
                // A failure that carries an offer retries that file; everything else re-checks.
                if (state is UpdateState.Failed && state.offer != null) {
                    Button(
                        onClick = { retryInstall(model, context) },
                        colors = ButtonDefaults.buttonColors(containerColor = tokens.action, contentColor = tokens.onAction),
                    ) { Text(tr("Try again")) }
                } else {
                    Button(
                        onClick = { checkForUpdates(model) },
                        colors = ButtonDefaults.buttonColors(containerColor = tokens.action, contentColor = tokens.onAction),
                    ) { Text(tr("Check for updates")) }
                }
            }
        }

        // This line has no live region, so the check's start is not announced. Only its result is.
        UpdateState.Checking -> Row(verticalAlignment = Alignment.CenterVertically) {
            CircularProgressIndicator(modifier = Modifier.size(20.dp), color = tokens.selected, strokeWidth = 2.dp)
            Spacer(Modifier.width(12.dp))
            Text(tr("Checking…"), color = tokens.muted)
        }

        is UpdateState.Available -> {
            val edition = editionName(state.offer.edition)
            val version = state.offer.versionName
            // Compact mode drops the "Update available" wording and shows just edition and
            // version.
            Text(
                if (compact) "$edition $version"
                else tr("Update available: {0} {1}", edition, version),
                modifier = spoken,
                color = tokens.text, fontWeight = FontWeight.SemiBold, style = MaterialTheme.typography.bodyLarge,
            )
            // Blank notes are skipped rather than leaving an empty line.
            if (state.offer.notes.isNotBlank()) {
                Text(state.offer.notes, color = tokens.text, style = MaterialTheme.typography.bodyMedium)
            }
            // Converts bytes to MiB, e.g. 15_728_640 bytes shows "15.0". The format follows the
            // default locale, so the decimal mark may be a comma.
            Text(
                tr("{0} MB · from Momentum. Spaces checks the file and its signature before Android asks you to install.", "%.1f".format(state.offer.bytes / 1_048_576.0)),
                color = tokens.muted, style = MaterialTheme.typography.bodySmall,
            )
            // Returns from the whole composable, so compact mode shows the name, notes and size
            // but never the install button.
            if (compact) return
            Button(
                onClick = { installUpdate(model, context) },
                colors = ButtonDefaults.buttonColors(containerColor = tokens.action, contentColor = tokens.onAction),
            ) { Text(tr("Download and install")) }
        }

        is UpdateState.Downloading -> {
            val edition = editionName(state.offer.edition)
            val version = state.offer.versionName
            Text(
                tr("Downloading {0} {1}…", edition, version),
                modifier = spoken,
                color = tokens.text, style = MaterialTheme.typography.bodyMedium,
            )
            // Progress is passed as a lambda, so the bar reads it while drawing and can advance
            // without this body recomposing.
            LinearProgressIndicator(
                progress = { downloadProgress(state) },
                modifier = Modifier.fillMaxWidth(), color = tokens.selected,
            )
        }

        is UpdateState.Installing -> Text(
            tr("Downloaded and checked. Confirm in Android's installer to finish. Spaces restarts on the new version."),
            modifier = spoken,
            color = tokens.text, style = MaterialTheme.typography.bodyMedium,
        )

        is UpdateState.FromStore -> {
            Text(
                if (state.source == InstallSource.PLAY)
                    tr("Updates come from Google Play. This copy of Spaces was installed from Google Play, so it only updates there.")
                else tr("Updates come from the app store this copy was installed from."),
                modifier = spoken,
                color = tokens.text, style = MaterialTheme.typography.bodyMedium,
            )
            // Only a Play install gets a store button. Other stores get the message alone.
            if (state.source == InstallSource.PLAY) {
                TextButton(
                    onClick = { openStoreListing(context) },
                ) { storeButtonContent(tokens, this) }
            }
        }

        is UpdateState.NeedsPermission -> {
            Text(
                tr("Downloaded and checked. Android needs your permission for Spaces to install updates: turn on \"Allow from this source\", then come back."),
                modifier = spoken,
                color = tokens.text, style = MaterialTheme.typography.bodyMedium,
            )
            // Set when no settings screen could be opened, so the manual steps are shown.
            val nothingOpened = remember { mutableStateOf(false) }
            // The flag is handed to openInstallSettings to set. Because it is remembered inside
            // this branch, it resets once the state leaves NeedsPermission.
            Button(
                onClick = { openInstallSettings(context, model, allowInstalls, nothingOpened) },
                colors = ButtonDefaults.buttonColors(containerColor = tokens.action, contentColor = tokens.onAction),
            ) { Text(tr("Open installing settings")) }
            if (nothingOpened.value) {
                Text(
                    tr("This phone has no shortcut to that setting. Open Settings › Apps › Spaces › Install unknown apps, turn it on, then tap the button again."),
                    color = tokens.text, style = MaterialTheme.typography.bodySmall,
                )
            }
        }
    }
}
