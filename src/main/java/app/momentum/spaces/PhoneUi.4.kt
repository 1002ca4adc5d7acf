package app.momentum.spaces

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.RowScope
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.text.KeyboardOptions
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.ui.Modifier
import androidx.compose.ui.semantics.LiveRegionMode
import androidx.compose.ui.semantics.liveRegion
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.text.input.KeyboardType
import androidx.compose.ui.text.input.PasswordVisualTransformation
import androidx.compose.ui.unit.dp
import app.momentum.account.PhoneRecord
import app.momentum.design.Momentum
import app.momentum.design.MomentumTokens
import app.momentum.design.tr

/**
 * Includes the phone's name, so each row's remove action can be told apart.
 */
fun phoneRowRemoveDescription(record: PhoneRecord): String =
    tr("Remove {0}", record.name)

@Composable
internal fun RowScope.phoneRowRemoveLabel(tokens: MomentumTokens) {
    // Drawn in the error colour to mark the action as destructive.
    Text(tr("Remove"), color = tokens.error)
}

/**
 * Confirms removing a phone. A signed-in phone can only be removed once its password is entered;
 * an already signed-out phone needs none.
 */
@Composable
private fun RemovePhone(model: PhoneViewModel, record: PhoneRecord, onDismiss: () -> Unit) {
    val tokens = Momentum.tokens
    // Held only for this dialog's life; a reopened dialog starts with an empty password.
    val password = remember { mutableStateOf("") }
    // Null means no message is shown.
    val error = remember { mutableStateOf<String?>(null) }
    // Back presses and outside taps are ignored while the model is busy, so the dialog stays up
    // until the running step ends.
    AlertDialog(
        onDismissRequest = { if (!model.busy) onDismiss() },
        confirmButton = {
            TextButton(
                onClick = {
                    confirmRemovePhone(model, record, password, onDismiss, error)
                },
                // A signed-in phone needs a password before it can be removed; nothing runs while busy.
                enabled = (!record.signedIn || password.value.isNotEmpty()) && !model.busy,
            ) { removePhoneConfirmLabel(model, record, tokens, this) }
        },
        dismissButton = { removePhoneDismissButton(onDismiss, model) },
        title = { Text(tr("Remove {0}?", record.name)) },
        text = {
            Column(verticalArrangement = Arrangement.spacedBy(12.dp)) {
                Text(
                    if (record.signedIn) tr(
                        "That phone is signed out of your account and leaves this list. Enter your password to continue.",
                    ) else tr(
                        "That phone is already signed out. It leaves this list; if you sign in there again it comes back.",
                    ),
                )
                // The field appears only for a signed-in phone, matching the rule that enables the
                // confirm button.
                if (record.signedIn) {
                    OutlinedTextField(
                        value = password.value,
                        onValueChange = { password.value = it; error.value = null },
                        modifier = Modifier.fillMaxWidth(),
                        label = { Text(phoneFieldLabel) },
                        visualTransformation = PasswordVisualTransformation(),
                        keyboardOptions = KeyboardOptions(autoCorrectEnabled = false, keyboardType = KeyboardType.Password),
                        singleLine = true,
                    )
                }
                // Shown only while an error is set; any edit to the password clears it, so a stale
                // message never sits beside new input.
                error.value?.let {
                    Text(
                        it,
                        // Announced right away when an error appears.
                        modifier = Modifier.semantics(mergeDescendants = false) { liveRegion = LiveRegionMode.Assertive },
                        color = tokens.error,
                        style = MaterialTheme.typography.bodySmall,
                    )
                }
            }
        },
    )
}
