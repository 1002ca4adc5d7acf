package app.momentum.spaces

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.WindowInsets
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.safeDrawing
import androidx.compose.foundation.layout.windowInsetsPadding
import androidx.compose.foundation.text.KeyboardOptions
import androidx.compose.material3.Button
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.text.input.KeyboardType
import androidx.compose.ui.text.input.PasswordVisualTransformation
import androidx.compose.ui.unit.dp
import app.momentum.design.Momentum
import app.momentum.design.tr

/** My Uni while its lock is sealed: the PIN pad, the fingerprint, or the password and a new PIN. */
@Composable
fun MyUniLockScreen(lock: MyUniLockViewModel, proof: suspend (String) -> String) {
    val tokens = Momentum.tokens
    val context = LocalContext.current
    var field by remember { mutableStateOf("") }
    var problem by remember { mutableStateOf<String?>(null) }
    LaunchedEffect(lock) { lock.autoFingerprint(context) }
    Column(
        Modifier.fillMaxSize().background(tokens.bg).windowInsetsPadding(WindowInsets.safeDrawing).padding(24.dp),
        verticalArrangement = Arrangement.spacedBy(12.dp),
        horizontalAlignment = Alignment.CenterHorizontally,
    ) {
        Text(tr("My Uni is locked"), color = tokens.text, style = MaterialTheme.typography.headlineSmall)
        (problem ?: lock.error)?.let { Text(it, color = tokens.error) }
        when {
            lock.choosingNewPin -> {
                PinField(tr("New PIN"), field) { field = it }
                Button({ problem = lock.saveNewPin(field); field = "" }) { Text(tr("Save PIN")) }
                OutlinedButton({ lock.cancelNewPin(); field = "" }) { Text(tr("Cancel")) }
            }
            lock.needsPassword -> {
                OutlinedTextField(
                    field, { field = it }, label = { Text(tr("Momentum password")) }, singleLine = true,
                    visualTransformation = PasswordVisualTransformation(),
                )
                Button({ lock.confirmPassword(field, proof) { problem = it; field = "" } }, enabled = !lock.busy && field.isNotEmpty()) {
                    Text(tr("Confirm password"))
                }
            }
            else -> {
                Text(tr("Enter your My Uni PIN"), color = tokens.muted)
                Text("●".repeat(lock.typed.length) + "○".repeat((lock.length - lock.typed.length).coerceAtLeast(0)), color = tokens.text)
                if (lock.waitLeft > 0) Text(tr("Try again in {0}.", MyUniLockPolicy.clock(lock.waitLeft)), color = tokens.muted)
                listOf("123", "456", "789", "0").forEach { keys ->
                    Row(horizontalArrangement = Arrangement.spacedBy(12.dp)) {
                        keys.forEach { d -> OutlinedButton({ problem = null; lock.digit(d) }) { Text(d.toString()) } }
                    }
                }
                OutlinedButton(lock::backspace) { Text(tr("Delete")) }
                if (lock.fingerprint) Button({ lock.useFingerprint(context) }, enabled = !lock.busy) { Text(tr("Use fingerprint")) }
            }
        }
    }
}

/** Settings › My Uni lock: turn it on with a PIN, change the PIN, fingerprint, turn it off. */
@Composable
fun MyUniLockSettings(lock: MyUniLockViewModel) {
    val tokens = Momentum.tokens
    val context = LocalContext.current
    var current by remember { mutableStateOf("") }
    var pin by remember { mutableStateOf("") }
    var problem by remember { mutableStateOf<String?>(null) }
    Column(verticalArrangement = Arrangement.spacedBy(12.dp)) {
        Title("My Uni lock", "My Uni asks for a PIN when you come back to it.")
        problem?.let { Text(it, color = tokens.error) }
        lock.message?.let { Text(it, color = tokens.muted) }
        if (!lock.on) {
            PinField(tr("New PIN"), pin) { pin = it }
            Button({ problem = lock.turnOn(pin); pin = "" }) { Text(tr("Turn on")) }
        } else {
            ToggleRow("Fingerprint", "Open My Uni with your fingerprint or face.", lock.fingerprint) { lock.setFingerprint(context, it) }
            PinField(tr("Current PIN"), current) { current = it }
            PinField(tr("New PIN"), pin) { pin = it }
            Button({ problem = lock.checkCurrent(current) ?: lock.changePin(pin); current = ""; pin = "" }) { Text(tr("Change PIN")) }
            OutlinedButton({ problem = lock.checkCurrent(current); current = ""; if (problem == null) lock.turnOff() }) { Text(tr("Turn off")) }
        }
    }
}

@Composable
private fun PinField(label: String, value: String, onChange: (String) -> Unit) =
    OutlinedTextField(
        value, onChange, label = { Text(label) }, singleLine = true,
        visualTransformation = PasswordVisualTransformation(),
        keyboardOptions = KeyboardOptions(keyboardType = KeyboardType.NumberPassword),
    )
