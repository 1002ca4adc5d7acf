/*
 * Shows the dialogs for fingerprint sign-in and for approving a website sign-in, all driven by the
 * state held in SecurityViewModel. The model's approve state picks at most one approval dialog,
 * from entering a code, through choosing a number, to the outcome, and every button calls back
 * into the model, which moves that state on. Two effects keyed on bound keep the sign-ins overview
 * refreshing and pass a handed-over approval code to the model only once it is bound. The offer to
 * turn fingerprint sign-in back on is drawn only while no approval state is set, so the two never
 * stack.
 */
package app.momentum.spaces

import android.os.SystemClock
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.heightIn
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.Button
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableLongStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.runtime.staticCompositionLocalOf
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.unit.dp
import app.momentum.design.Momentum
import app.momentum.design.tr

/** The security model, for settings and the sign-ins page. */
val LocalSecurity = staticCompositionLocalOf<SecurityViewModel?> { null }

/**
 * Fingerprint sign-in ("keys stay home") over the signed-in shell: the offer to turn it on again,
 * and approving a website sign-in (type the code, pick the number the website shows, the outcome).
 */
@Composable
fun KeysStayHomeHost(security: SecurityViewModel) {
    val context = LocalContext.current
    val t = Momentum.tokens

    // Keep the sign-ins overview fresh while signed in.
    LaunchedEffect(security.bound) {
        // The loop runs inside the effect's coroutine, so when bound changes the effect is
        // cancelled and the refresh stops; on the restart with bound false nothing runs.
        if (security.bound) refreshPeriodically(security)
    }
    // Open a handed-over code once the model is bound to the account.
    val pending = ApproveLink.code
    // Keyed on both values, so a code that arrives before the model is bound waits and is opened
    // once bound turns true; the code passed on is what take() returns, and nothing opens if that
    // is null.
    LaunchedEffect(pending, security.bound) {
        if (pending != null && security.bound) ApproveLink.take()?.let { security.openApprove(it) }
    }

    // A null state draws no approval dialog, which also lets the offer dialog further down appear.
    when (val state = security.approve) {
        null -> Unit
        is Approve.Enter -> AlertDialog(
            onDismissRequest = { security.closeApprove() },
            title = { Text(tr("Approve a website sign-in"), color = t.text) },
            text = {
                Column(verticalArrangement = Arrangement.spacedBy(8.dp)) {
                    Text(tr("Type the code the website shows."), color = t.muted)
                    // The field is disabled while busy, so the code cannot change while the model
                    // is looking it up.
                    OutlinedTextField(
                        value = state.code,
                        onValueChange = { security.typed(it) },
                        singleLine = true,
                        enabled = !state.busy,
                        placeholder = { Text("XXXX-XXXX") },
                    )
                    // The model's message for this step, for example a failed lookup, shown under
                    // the field.
                    state.message?.let { Text(it, color = t.error) }
                    if (state.busy) Text(tr("Looking…"), color = t.muted)
                }
            },
            confirmButton = {
                TextButton(onClick = { security.look(state.code) }, enabled = !state.busy) {
                    Text(tr("Continue"), color = t.action)
                }
            },
            dismissButton = { TextButton(onClick = { security.closeApprove() }) { Text(tr("Cancel"), color = t.muted) } },
            containerColor = t.raised,
        )
        is Approve.Choose -> {
            // Remembered per request code, so a new request starts its count from its own
            // deadline; both deadline and elapsedRealtime are counted in the same monotonic clock,
            // so changes to the wall clock do not affect the remaining time.
            val left = remember(state.request.code) { mutableLongStateOf(state.deadline - SystemClock.elapsedRealtime()) }
            // approveCountdown keeps left up to date; because the effect is keyed on the request
            // code, it restarts for each new request.
            LaunchedEffect(state.request.code) { approveCountdown(state, left) }
            AlertDialog(
                onDismissRequest = { security.closeApprove() },
                title = { Text(tr("Sign in on {0}?", state.request.siteName), color = t.text) },
                text = {
                    Column(verticalArrangement = Arrangement.spacedBy(8.dp)) {
                        Text(state.request.browser.ifBlank { tr("A web browser") }, color = t.muted)
                        Text(tr("Tap the number the website shows."), color = t.text)
                        Row(horizontalArrangement = Arrangement.spacedBy(8.dp)) {
                            // One button per offered number; each is disabled while busy and once
                            // left reaches zero, so no choice can be sent after the deadline.
                            state.request.choices.forEach { n ->
                                Button(
                                    onClick = { security.choose(context, n) },
                                    enabled = !state.busy && left.longValue > 0,
                                    modifier = Modifier.heightIn(min = 48.dp),
                                ) { Text(n.toString()) }
                            }
                        }
                        if (state.busy) CircularProgressIndicator(color = t.action)
                        state.message?.let { Text(it, color = t.error) }
                        // Whole seconds are rounded up with (left + 999) / 1000: 1500 ms shows 2 s
                        // and 1 ms shows 1 s, so 0 s is never shown while time remains.
                        Text(
                            if (left.longValue > 0) tr("{0} s left", (left.longValue + 999) / 1000)
                            else tr("This sign-in timed out"),
                            color = t.muted,
                        )
                    }
                },
                confirmButton = {
                    TextButton(onClick = { security.deny() }, enabled = !state.busy) { Text(tr("Deny"), color = t.error) }
                },
                containerColor = t.raised,
            )
        }
        is Approve.Finished -> AlertDialog(
            onDismissRequest = { security.closeApprove() },
            title = { Text(state.title, color = t.text) },
            text = { Text(state.body, color = t.muted) },
            confirmButton = { TextButton(onClick = { security.closeApprove() }) { Text(tr("Done"), color = t.action) } },
            containerColor = t.raised,
        )
    }

    // The offer to turn fingerprint sign-in back on, when no approval is showing.
    if (security.approve == null && security.bound && security.offerAgain && !security.deviceOn) {
        // The name state lives only while this dialog is composed; once the condition above turns
        // false and later true again, it starts over from suggestedName().
        var name by remember { mutableStateOf(SecurityViewModel.suggestedName()) }
        AlertDialog(
            onDismissRequest = { security.notNow() },
            title = { Text(tr("Turn on fingerprint sign-in?"), color = t.text) },
            text = {
                Column(verticalArrangement = Arrangement.spacedBy(8.dp)) {
                    Text(
                        tr("Sign in and approve website sign-ins with this phone's fingerprint or face. The key stays on this phone."),
                        color = t.muted,
                    )
                    OutlinedTextField(
                        value = name,
                        onValueChange = { name = it },
                        singleLine = true,
                        label = { Text(tr("This phone's name")) },
                    )
                    security.message?.let { Text(it, color = t.error) }
                }
            },
            confirmButton = {
                TextButton(onClick = { security.turnOn(context, name) }, enabled = !security.busy) {
                    Text(tr("Turn on"), color = t.action)
                }
            },
            dismissButton = { TextButton(onClick = { security.notNow() }) { Text(tr("Not now"), color = t.muted) } },
            containerColor = t.raised,
        )
    }
}
