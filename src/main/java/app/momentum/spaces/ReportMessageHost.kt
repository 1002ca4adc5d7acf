/*
 * Shows a dialog for reporting one message whenever ReportMessage.target holds an id. The user
 * picks a reason, the report is sent in a coroutine, and the dialog then shows a thank-you. Its
 * per-dialog state (chosen reason, done, problem, sending) is remembered per message id. Clearing
 * the target through closeReportMessageHost removes the dialog.
 */
package app.momentum.spaces

import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.selection.selectable
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.RadioButton
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.semantics.Role
import androidx.compose.ui.unit.dp
import app.momentum.account.SafetyClient
import app.momentum.design.Momentum
import app.momentum.design.tr
import kotlinx.coroutines.launch

/** Ends the message report: the dialog goes away. */
internal fun closeReportMessageHost() {
    // The host returns early when the target is null, so this removes the dialog on the next
    // composition.
    ReportMessage.target = null
}

/**
 * The "Report this message" dialog, shown while [ReportMessage.target] names a message: pick a
 * reason, send it to Momentum Safety, then a thank-you.
 */
@Composable
fun ReportMessageHost(social: SocialViewModel) {
    val id = ReportMessage.target ?: return
    // Nothing is shown until the core is ready, even with a target set.
    if (!social.coreReady) return
    val tokens = Momentum.tokens
    val scope = rememberCoroutineScope()
    // The token lambda is read each time it is called, so the client uses whatever token the vm
    // holds then.
    val client = remember(social) { SafetyClient(social.core) { social.token } }
    // All four holders are keyed on the message id, so reporting a different message starts over.
    val reason = remember(id) { mutableStateOf<String?>(null) }
    val done = remember(id) { mutableStateOf(false) }
    val problem = remember(id) { mutableStateOf<String?>(null) }
    val sending = remember(id) { mutableStateOf(false) }
    AlertDialog(
        onDismissRequest = { if (!sending.value) closeReportMessageHost() },
        title = { Text(tr(if (done.value) "Thanks for telling us" else "Report this message")) },
        text = {
            if (done.value) {
                Text(tr("Momentum Safety will look at this message."), color = tokens.text)
            } else {
                Column {
                    // The raw reason string is what gets sent; tr only changes how it is shown.
                    SafetyClient.REPORT_REASONS.forEach { r ->
                        Row(
                            Modifier.fillMaxWidth().heightIn(min = 48.dp)
                                .selectable(selected = reason.value == r, role = Role.RadioButton) { reason.value = r },
                            verticalAlignment = Alignment.CenterVertically,
                        ) {
                            // The Row's selectable handles the click and the radio semantics, so
                            // the button itself takes no click.
                            RadioButton(selected = reason.value == r, onClick = null)
                            Text(tr(r), color = tokens.text)
                        }
                    }
                    problem.value?.let { Text(it, color = tokens.error, style = MaterialTheme.typography.bodySmall) }
                }
            }
        },
        confirmButton = {
            if (done.value) {
                TextButton(onClick = { closeReportMessageHost() }) { Text(tr("Done")) }
            } else {
                TextButton(
                    enabled = reason.value != null && !sending.value,
                    onClick = {
                        val r = reason.value ?: return@TextButton
                        sending.value = true
                        problem.value = null
                        scope.launch { sendReportMessage(client, id, r, done, problem, sending) }
                    },
                ) { Text(tr(if (sending.value) "Sending…" else "Report")) }
            }
        },
        dismissButton = {
            if (!done.value) TextButton(onClick = { closeReportMessageHost() }, enabled = !sending.value) { Text(tr("Cancel")) }
        },
    )
}
