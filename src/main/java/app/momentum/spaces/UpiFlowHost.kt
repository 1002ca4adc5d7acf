/*
 * Draws up to three independent overlays from `UpiViewModel` state: the pay/request sheet while
 * `flow` is set, a PIN set-up dialog while `pinSetup` is true, and a receipt dialog while
 * `receiptOpen` is set. The sheet switches on `flow.stage` and only reads it. Its buttons and
 * fields hand work to the view model through `choose`, `edit`, `toPin`, `pay` and `closeFlow`. The
 * "who" stage borrows `SocialViewModel` for name search and avatars. Confirming a new PIN closes
 * the dialog and then calls `toPin`, which continues the flow.
 */
package app.momentum.spaces

import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.imePadding
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.items
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.text.KeyboardOptions
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.Button
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.ExperimentalMaterial3Api
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.ModalBottomSheet
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.material3.rememberModalBottomSheetState
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.input.KeyboardType
import androidx.compose.ui.text.input.PasswordVisualTransformation
import androidx.compose.ui.unit.dp
import app.momentum.account.Person
import app.momentum.design.Geometry
import app.momentum.design.Momentum
import app.momentum.design.tr
import app.momentum.spaces.UpiViewModel.Companion.rupees
import kotlinx.coroutines.delay

/**
 * The UPI demo's pay and request flow over any screen: the sheet for [UpiViewModel.flow] (who,
 * amount, PIN, working, done), the PIN set-up dialog and an opened receipt. It is a demo, so it
 * draws nothing unless demos are on in this edition.
 */
@OptIn(ExperimentalMaterial3Api::class)
@Composable
fun UpiFlowHost(upi: UpiViewModel, social: SocialViewModel, visible: Boolean) {
    // Returning here removes everything below from composition, so text remembered inside the
    // sheet and dialogs is lost while the host is hidden.
    if (!visible || !Edition.demos) return
    val tokens = Momentum.tokens
    // The sheet lives only while `flow` is non-null; a swipe or outside tap calls `closeFlow`.
    upi.flow?.let { flow ->
        ModalBottomSheet(
            onDismissRequest = upi::closeFlow,
            sheetState = rememberModalBottomSheetState(skipPartiallyExpanded = true),
            shape = RoundedCornerShape(topStart = Geometry.sheet, topEnd = Geometry.sheet),
            containerColor = tokens.surface,
        ) {
            Column(
                Modifier.padding(horizontal = 24.dp).padding(bottom = 24.dp).imePadding(),
                verticalArrangement = Arrangement.spacedBy(12.dp),
            ) {
                DemoBanner()
                val who = flow.payee?.let { "${it.name} · ${it.vpa}" }
                Text(
                    tr(if (flow.mode == "request") "Request money" else "Pay"),
                    color = tokens.text, style = MaterialTheme.typography.headlineSmall,
                )
                // A stage not listed here draws only the banner, heading and any error.
                when (flow.stage) {
                    "who" -> {
                        // Remembered inside this branch, so the query starts empty each time the
                        // flow comes back to "who".
                        var q by remember { mutableStateOf("") }
                        // A name searches people after a short pause; a UPI ID or QR text goes to choose.
                        LaunchedEffect(q) {
                            // Each keystroke changes `q` and restarts the effect, which cancels
                            // any pending delay, so a search runs only after 300 ms without
                            // typing. For example, "an" searches, while "a" or "an@x" does not.
                            if (q.trim().length >= 2 && '@' !in q) { delay(300); social.searchPeople(q.trim()) }
                        }
                        // Input is capped at 200 characters; the same trimmed text is what "Next"
                        // hands to `choose`.
                        OutlinedTextField(
                            value = q, onValueChange = { q = it.take(200) }, singleLine = true,
                            label = { Text(tr("Name or UPI ID (name@momentum)")) },
                            modifier = Modifier.fillMaxWidth(),
                        )
                        TextButton(onClick = { upi.choose(q.trim()) }, enabled = q.isNotBlank()) {
                            Text(tr("Next"))
                        }
                        // The results list uses the same condition as the search effect, and its
                        // height is capped at 320 dp so the sheet's other controls stay in view.
                        if (q.trim().length >= 2 && '@' !in q) LazyColumn(Modifier.heightIn(max = 320.dp)) {
                            items(social.people, key = { it.id }) { person ->
                                PersonRowForPay(person, social) { ChooseProfileAction(upi, person)() }
                            }
                        }
                    }
                    "amount" -> {
                        who?.let { Text(it, color = tokens.muted) }
                        // Re-seeded only when `requestId` changes. For example, 12345 paise gives
                        // "123.45", 5000 gives "50", 5 gives "0.05", and null gives an empty
                        // field.
                        var amount by remember(flow.requestId) {
                            mutableStateOf(flow.amountPaise?.let { "%d.%02d".format(it / 100, it % 100).removeSuffix(".00") } ?: "")
                        }
                        // The input keeps only digits and dots, up to 12 characters, then converts
                        // to paise: "12.5" gives 1250; "12.345" gives 1234.5, which `toLong`
                        // truncates to 1234; and "1.2.3" or "." gives null.
                        OutlinedTextField(
                            value = amount,
                            onValueChange = { v ->
                                amount = v.filter { it.isDigit() || it == '.' }.take(12)
                                val paise = amount.toBigDecimalOrNull()?.movePointRight(2)?.toLong()
                                upi.edit { it.copy(amountPaise = paise) }
                            },
                            label = { Text(tr("Amount (₹)")) }, singleLine = true,
                            keyboardOptions = KeyboardOptions(keyboardType = KeyboardType.Decimal),
                            modifier = Modifier.fillMaxWidth(),
                        )
                        // The note has no local state: each edit writes straight into the flow,
                        // capped at 50 characters.
                        OutlinedTextField(
                            value = flow.note, onValueChange = { v -> upi.edit { it.copy(note = v.take(50)) } },
                            label = { Text(tr("Note")) }, singleLine = true, modifier = Modifier.fillMaxWidth(),
                        )
                        Button(onClick = upi::toPin, modifier = Modifier.fillMaxWidth().heightIn(min = 48.dp)) {
                            Text(tr(if (flow.mode == "request") "Request" else "Continue"))
                        }
                    }
                    "pin" -> {
                        // A missing amount shows as rupees(0) and a missing payee as an empty
                        // name.
                        Text(tr("Pay {0} to {1}", rupees(flow.amountPaise ?: 0), flow.payee?.name ?: ""), color = tokens.text)
                        var pin by remember { mutableStateOf("") }
                        PinField(pin) { pin = it }
                        // `PinField` already limits input to at most 6 digits, so this check only
                        // enforces the minimum of 4.
                        Button(onClick = { upi.pay(pin) }, enabled = pin.length in 4..6, modifier = Modifier.fillMaxWidth().heightIn(min = 48.dp)) {
                            Text(tr("Pay"))
                        }
                    }
                    "working" -> CircularProgressIndicator(color = tokens.selected)
                    "done" -> {
                        // A receipt picks the paid message with its reference; without one, the
                        // request message is built from the flow itself.
                        val r = flow.receipt
                        Text(
                            if (r != null) tr("Paid {0} to {1}", rupees(r.amountPaise), r.toName) + "\nRef ${r.ref}"
                            else tr("Requested {0} from {1}", rupees(flow.amountPaise ?: 0), flow.payee?.name ?: ""),
                            color = tokens.success, style = MaterialTheme.typography.titleMedium,
                        )
                        Button(onClick = upi::closeFlow, modifier = Modifier.fillMaxWidth().heightIn(min = 48.dp)) { Text(tr("Done")) }
                    }
                }
                // Any flow error is translated and shown below whichever stage is current.
                flow.error?.let { Text(tr(it), color = tokens.error) }
            }
        }
    }
    // No PIN yet: set one, then carry on to the PIN step.
    if (upi.pinSetup) {
        // This PIN is kept separate from the sheet's PIN step and is remembered only while the
        // dialog is up.
        var pin by remember { mutableStateOf("") }
        // Confirming calls `setPin` with null as its second argument and a callback that closes
        // this dialog and then moves to the PIN step. Cancelling or dismissing only clears
        // `pinSetup` and leaves `flow` as it was.
        AlertDialog(
            onDismissRequest = { upi.pinSetup = false },
            title = { Text(tr("Set your UPI PIN")) },
            text = {
                Column {
                    PinField(pin) { pin = it }
                    upi.pinError?.let { Text(tr(it), color = tokens.error) }
                }
            },
            confirmButton = {
                TextButton(onClick = { upi.setPin(pin, null) { upi.pinSetup = false; upi.toPin() } }, enabled = pin.length in 4..6) {
                    Text(tr("Set PIN"))
                }
            },
            dismissButton = { TextButton(onClick = { upi.pinSetup = false }) { Text(tr("Cancel")) } },
        )
    }
    // The amount's sign is dropped, a blank note is skipped like a missing one, and the parts that
    // remain go on separate lines.
    upi.receiptOpen?.let { t ->
        AlertDialog(
            onDismissRequest = { upi.receiptOpen = null },
            title = { Text(t.label) },
            text = {
                Text(
                    listOfNotNull(rupees(kotlin.math.abs(t.amountPaise)), t.counterparty, t.vpa, t.note?.ifBlank { null }, t.at, t.ref?.let { "Ref $it" })
                        .joinToString("\n"),
                )
            },
            confirmButton = { TextButton(onClick = { upi.receiptOpen = null }) { Text(tr("Close")) } },
        )
    }
}

/** A 4 to 6 digit PIN entry, hidden as typed. */
@Composable
private fun PinField(pin: String, onChange: (String) -> Unit) {
    // Non-digits are removed before the 6-character cap, so pasting "12a34567" leaves "123456".
    OutlinedTextField(
        value = pin, onValueChange = { onChange(it.filter(Char::isDigit).take(6)) },
        label = { Text(tr("UPI PIN")) }, singleLine = true,
        visualTransformation = PasswordVisualTransformation(),
        keyboardOptions = KeyboardOptions(keyboardType = KeyboardType.NumberPassword),
        modifier = Modifier.fillMaxWidth(),
    )
}

/** A person found by name, to pay or request from. */
@Composable
private fun PersonRowForPay(person: Person, social: SocialViewModel, pick: () -> Unit) {
    // The whole row is the tap target, at least 56 dp tall, and uses the person's name as its
    // click label.
    Row(
        Modifier.fillMaxWidth().clickable(onClickLabel = person.name, onClick = pick)
            .heightIn(min = 56.dp).padding(vertical = 4.dp),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        ProfileAvatar(person.name, person.photoPath, social, 40.dp)
        Text(person.name, color = Momentum.tokens.text, modifier = Modifier.padding(start = 12.dp))
    }
}
