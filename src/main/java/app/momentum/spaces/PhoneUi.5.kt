package app.momentum.spaces

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.RowScope
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.remember
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import app.momentum.account.PhoneInfo
import app.momentum.account.PhoneRecord
import app.momentum.design.Momentum
import app.momentum.design.MomentumTokens
import app.momentum.design.tr

/** Label of the remove dialog's confirm button; a signed-in phone is signed out as it is removed. */
@Composable
private fun removePhoneAction(model: PhoneViewModel, record: PhoneRecord, tokens: MomentumTokens, scope: RowScope): Unit =
    Text(
        tr(if (model.busy) "Checking…" else if (record.signedIn) "Sign out and remove" else "Remove"),
        color = tokens.error,
    )

@Composable
private fun removePhoneButton(function: () -> Unit, model: PhoneViewModel) {
    // Disabled while the model is busy, so the dialog can't be cancelled mid-request.
    TextButton(onClick = function, enabled = !model.busy) {
        Text(tr("Cancel"))
    }
}

// Only a signed-in phone sends the entered password along with the removal.
private fun removePhoneRequest(model: PhoneViewModel, record: PhoneRecord, password: MutableState<String>, function: () -> Unit, error: MutableState<String?>) {
    model.remove(record, if (record.signedIn) password.value else null) { removePhoneCallback(function, error, password, it) }
}

/**
 * The message is stored even when null, so a success also clears any earlier error; a failure
 * keeps the typed password for a retry.
 */
private fun removePhoneCallback(function: () -> Unit, error: MutableState<String?>, password: MutableState<String>, string: String?) {
    error.value = string
    // Null means the removal succeeded: the password is wiped before the callback runs.
    if (string == null) {
        password.value = ""
        function()
    }
}

/** App edition, version and install source, followed by the update card. */
@Composable
fun AboutSection(vm: PhoneViewModel) {
    val tokens: MomentumTokens = Momentum.tokens
    // Null when the installed package's details can't be read.
    val info: PhoneInfo? = remember(vm.bound) {
        // Any exception from reading the details yields null instead of breaking the section.
        runCatching {
            vm.identity.info()
        }.getOrNull()
    }
    Column(verticalArrangement = Arrangement.spacedBy(16.dp)) {
        Group {
            aboutSectionHeader(tokens, info)
        }
        Group {
            aboutSectionInfo(tokens, info)
        }
        UpdateCard(vm)
    }
}

@Composable
private fun aboutSectionHeader(tokens: MomentumTokens, info: PhoneInfo?) {
    Column(modifier = Modifier.padding(20.dp), verticalArrangement = Arrangement.spacedBy(6.dp)) {
        Text(editionName("spaces"), style = MaterialTheme.typography.titleMedium, color = tokens.text)
        // The edition name always shows; the version and source lines appear only when the details
        // were read.
        if (info != null) {
            Text(
                tr("Version {0} ({1})", info.versionName, info.versionCode),
                style = MaterialTheme.typography.bodyMedium,
                color = tokens.text,
            )
            Text(
                tr("Installed from: {0}", tr(info.source.label)),
                style = MaterialTheme.typography.bodySmall,
                color = tokens.muted,
            )
        }
    }
}
