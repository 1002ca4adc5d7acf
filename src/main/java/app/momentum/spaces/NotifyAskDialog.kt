package app.momentum.spaces

import androidx.compose.material3.AlertDialog
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import app.momentum.design.Momentum
import app.momentum.design.tr

/**
 * Asks before the system notification prompt: [allow] goes on to the system prompt, [later]
 * (or dismissing) only closes this dialog.
 */
@Composable
fun NotifyAskDialog(allow: () -> Unit, later: () -> Unit) {
    val t = Momentum.tokens
    AlertDialog(
        onDismissRequest = later,
        title = { Text(tr("Turn on notifications?"), color = t.text) },
        text = {
            Text(
                tr("Momentum tells you about new messages, calls, lectures and sign-ins to your account. You can change this any time in your phone's settings."),
                color = t.muted,
            )
        },
        confirmButton = { TextButton(onClick = allow) { Text(tr("Allow"), color = t.action) } },
        dismissButton = { TextButton(onClick = later) { Text(tr("Not now"), color = t.muted) } },
        containerColor = t.raised,
    )
}
