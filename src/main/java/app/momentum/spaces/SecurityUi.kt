/*
 * Builds the inbox's Sign-ins page on SecurityViewModel. SignInsPage refreshes on entry, marks
 * new-device events as seen once an overview arrives, and lists the fingerprint card, devices,
 * passkeys and activity in one LazyColumn. SecurityCard and SecurityLine give those rows their
 * frame, and shownAt formats their timestamps. Two dialogs depend on local state: naming turns
 * fingerprint sign-in on under a chosen phone name, and removing asks for the password before a
 * device or passkey is taken off.
 */
package app.momentum.spaces

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyColumn

import androidx.compose.foundation.lazy.items
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.text.KeyboardOptions
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.Button
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.text.input.KeyboardType
import androidx.compose.ui.text.input.PasswordVisualTransformation
import androidx.compose.ui.unit.dp
import app.momentum.design.Momentum
import app.momentum.design.tr
import java.text.DateFormat
import java.util.Date

/**
 * The inbox's "Sign-ins" page: fingerprint sign-in on this phone, approving a website sign-in,
 * the devices and passkeys that can sign in (each removable with the password), and recent
 * account activity with new-device sign-ins marked until seen.
 */
@Composable
fun SignInsPage(security: SecurityViewModel) {
    val t = Momentum.tokens
    val context = LocalContext.current
    // The new-device events unseen when the page opened stay marked while it is open.
    val fresh = remember { security.unseen.map { it.id }.toSet() }
    // Keyed on Unit, so the refresh runs once each time the page enters composition.
    LaunchedEffect(Unit) { security.refresh() }
    // Keyed on the overview, so marking seen waits until one has loaded. fresh was captured before
    // this runs, so events marked seen here keep their highlight while the page stays open.
    LaunchedEffect(security.overview) { if (security.overview != null) security.markSeen() }

    // True while the dialog that names this phone and turns fingerprint sign-in on is showing.
    var naming by remember { mutableStateOf(false) }
    // (deviceId, passkeyId, name) waiting for the password.
    var removing by remember { mutableStateOf<Triple<String?, String?, String>?>(null) }

    // Read once into a local so that the null check below smart-casts it for the whole else
    // branch.
    val overview = security.overview
    LazyColumn(
        Modifier.fillMaxSize().background(t.bg),
        contentPadding = PaddingValues(16.dp),
        verticalArrangement = Arrangement.spacedBy(10.dp),
    ) {
        item { Text(tr("Sign-ins"), style = MaterialTheme.typography.headlineSmall, color = t.text) }
        // The message and the error each add a list item only while they are set.
        security.message?.let { m -> item { Text(m, color = t.action, style = MaterialTheme.typography.bodyMedium) } }
        security.error?.let { e ->
            item {
                Column {
                    Text(e, color = t.error, style = MaterialTheme.typography.bodyMedium)
                    // Try again runs the same refresh as the one on entry.
                    TextButton(onClick = { security.refresh() }) { Text(tr("Try again"), color = t.action) }
                }
            }
        }

        item {
            SecurityCard {
                Text(tr("Fingerprint sign-in"), style = MaterialTheme.typography.titleMedium, color = t.text)
                Text(
                    if (security.deviceOn) tr("On for this phone. You can sign in and approve website sign-ins with your fingerprint or face.")
                    else tr("Off for this phone."),
                    color = t.muted,
                    style = MaterialTheme.typography.bodyMedium,
                )
                // Turn on only opens the naming dialog. The view model is not called until that
                // dialog is confirmed.
                if (!security.deviceOn) {
                    Button(onClick = { naming = true }, enabled = !security.busy, modifier = Modifier.heightIn(min = 48.dp)) {
                        Text(tr("Turn on"))
                    }
                }
                OutlinedButton(onClick = { security.openApprove() }, modifier = Modifier.heightIn(min = 48.dp)) {
                    Text(tr("Approve a website sign-in"))
                }
            }
        }

        // With no overview yet, the lists are skipped and a spinner shows only while loading, so a
        // failed load leaves just the error row above.
        if (overview == null) {
            if (security.loading) item { CircularProgressIndicator(color = t.action) }
        } else {
            item { Text(tr("Devices"), style = MaterialTheme.typography.titleMedium, color = t.text) }
            if (overview.devices.isEmpty()) item { Text(tr("No devices yet."), color = t.muted) }
            // The d:, p: and e: prefixes keep a device, a passkey and an event that share an id
            // from clashing in the one LazyColumn, which needs unique keys. The subtitle joins
            // only the parts that apply: "This phone" when the device is current or matches
            // deviceId, and a last-used time when lastUsed is above zero. With neither, the
            // subtitle is empty and SecurityLine drops the second line.
            items(overview.devices, key = { "d:" + it.id }) { d ->
                SecurityLine(
                    d.name,
                    listOfNotNull(
                        tr("This phone").takeIf { d.current || d.id == security.deviceId },
                        tr("Last used {0}", shownAt(d.lastUsed)).takeIf { d.lastUsed > 0 },
                    ).joinToString(" · "),
                ) { removing = Triple(d.id, null, d.name) }
            }
            item { Text(tr("Passkeys"), style = MaterialTheme.typography.titleMedium, color = t.text) }
            if (overview.passkeys.isEmpty()) item { Text(tr("No passkeys yet."), color = t.muted) }
            // ifBlank turns a blank site into null so listOfNotNull drops it. A passkey with no
            // site that has never been used gets an empty subtitle. Its Remove puts null in the
            // device slot of removing.
            items(overview.passkeys, key = { "p:" + it.id }) { p ->
                SecurityLine(
                    p.name,
                    listOfNotNull(
                        p.site.ifBlank { null },
                        tr("Last used {0}", shownAt(p.lastUsed)).takeIf { p.lastUsed > 0 },
                    ).joinToString(" · "),
                ) { removing = Triple(null, p.id, p.name) }
            }
            item { Text(tr("Recent activity"), style = MaterialTheme.typography.titleMedium, color = t.text) }
            if (overview.events.isEmpty()) item { Text(tr("Nothing yet."), color = t.muted) }
            // Shown newest first. The sort makes a new list and leaves overview.events in its own
            // order.
            items(overview.events.sortedByDescending { it.at }, key = { "e:" + it.id }) { e ->
                val new = e.id in fresh
                // An event in fresh gets a warning tint at alpha 0.15, a warning-coloured time and
                // a "New device · " prefix before the time.
                Column(
                    Modifier
                        .fillMaxWidth()
                        .clip(RoundedCornerShape(14.dp))
                        .background(if (new) t.warning.copy(alpha = 0.15f) else t.surface)
                        .padding(12.dp),
                ) {
                    Text(e.text, color = t.text, style = MaterialTheme.typography.bodyMedium)
                    Text(
                        (if (new) tr("New device") + " · " else "") + shownAt(e.at),
                        color = if (new) t.warning else t.muted,
                        style = MaterialTheme.typography.labelMedium,
                    )
                }
            }
        }
    }

    // The name state lives only while naming is true, so each time the dialog opens it starts
    // again from suggestedName.
    if (naming) {
        var name by remember { mutableStateOf(SecurityViewModel.suggestedName()) }
        // Confirm hands turnOn a callback that closes the dialog, so the dialog stays open until
        // turnOn calls back. Confirm is disabled while busy.
        AlertDialog(
            onDismissRequest = { naming = false },
            title = { Text(tr("Turn on fingerprint sign-in?"), color = t.text) },
            text = {
                OutlinedTextField(
                    value = name,
                    onValueChange = { name = it },
                    singleLine = true,
                    label = { Text(tr("This phone's name")) },
                )
            },
            confirmButton = {
                TextButton(
                    onClick = { security.turnOn(context, name) { naming = false } },
                    enabled = !security.busy,
                ) { Text(tr("Turn on"), color = t.action) }
            },
            dismissButton = { TextButton(onClick = { naming = false }) { Text(tr("Cancel"), color = t.muted) } },
            containerColor = t.raised,
        )
    }

    // Destructures the pending removal. The rows above set either deviceId or passkeyId, never
    // both.
    removing?.let { (deviceId, passkeyId, name) ->
        var password by remember(deviceId, passkeyId) { mutableStateOf("") }
        // Both states are keyed on the two ids, so opening the dialog for another item clears the
        // password and the error.
        var problem by remember(deviceId, passkeyId) { mutableStateOf<String?>(null) }
        // Confirm needs a non-empty password and no busy work. A null error from remove closes the
        // dialog; any other error shows under the field and the dialog stays open.
        AlertDialog(
            onDismissRequest = { removing = null },
            title = { Text(tr("Remove {0}?", name), color = t.text) },
            text = {
                Column(verticalArrangement = Arrangement.spacedBy(8.dp)) {
                    Text(tr("It won't be able to sign in to your account any more. Enter your password to confirm."), color = t.muted)
                    OutlinedTextField(
                        value = password,
                        onValueChange = { password = it },
                        singleLine = true,
                        label = { Text(tr("Password")) },
                        visualTransformation = PasswordVisualTransformation(),
                        keyboardOptions = KeyboardOptions(keyboardType = KeyboardType.Password),
                    )
                    // Shown only after a remove attempt has reported an error.
                    problem?.let { Text(it, color = t.error) }
                }
            },
            confirmButton = {
                TextButton(
                    onClick = {
                        security.remove(deviceId, passkeyId, password) { err ->
                            if (err == null) removing = null else problem = err
                        }
                    },
                    enabled = password.isNotEmpty() && !security.busy,
                ) { Text(tr("Remove"), color = t.error) }
            },
            dismissButton = { TextButton(onClick = { removing = null }) { Text(tr("Cancel"), color = t.muted) } },
            containerColor = t.raised,
        )
    }
}

/**
 * The rounded surface card that holds the fingerprint section, with its content stacked 8dp apart.
 */
@Composable
private fun SecurityCard(content: @Composable () -> Unit) {
    Column(
        Modifier
            .fillMaxWidth()
            .clip(RoundedCornerShape(16.dp))
            .background(Momentum.tokens.surface)
            .padding(14.dp),
        verticalArrangement = Arrangement.spacedBy(8.dp),
    ) { content() }
}

/**
 * One removable row: the title, a second line that is skipped when empty, and a Remove button at
 * least 44dp high at the end.
 */
@Composable
private fun SecurityLine(title: String, second: String, remove: () -> Unit) {
    val t = Momentum.tokens
    Row(
        Modifier
            .fillMaxWidth()
            .clip(RoundedCornerShape(14.dp))
            .background(t.surface)
            .padding(start = 12.dp, top = 8.dp, bottom = 8.dp, end = 4.dp),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        // The text column takes all the width the button leaves, so long names wrap before they
        // reach Remove.
        Column(Modifier.weight(1f)) {
            Text(title, color = t.text, style = MaterialTheme.typography.bodyLarge)
            if (second.isNotEmpty()) Text(second, color = t.muted, style = MaterialTheme.typography.labelMedium)
        }
        TextButton(onClick = remove, modifier = Modifier.heightIn(min = 44.dp)) { Text(tr("Remove"), color = t.error) }
    }
}

/**
 * Formats a time in epoch milliseconds in the device's default locale and time zone, as a medium
 * date with a short time.
 */
private fun shownAt(at: Long): String = DateFormat.getDateTimeInstance(DateFormat.MEDIUM, DateFormat.SHORT).format(Date(at))
