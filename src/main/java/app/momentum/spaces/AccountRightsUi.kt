/*
 * Renders the account-rights settings section, which has two flows: exporting the person's data
 * and asking for the account to be deleted. When the section opens, it loads account info and any
 * current export through an AccountRightsClient built from the settings model. While that export
 * is working, it polls every four seconds. Requesting an export or a deletion passes the password,
 * result, error and busy state holders to the exportAccount and deleteAccount coroutines. A ready
 * export is streamed into a file chosen with the system create-document picker. The deletion block
 * appears only after info has loaded with lifecycle set, and a confirmed deletion stores a
 * sign-out notice before onSignOut runs.
 */
package app.momentum.spaces

import androidx.activity.compose.rememberLauncherForActivityResult
import androidx.activity.result.contract.ActivityResultContracts
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.text.KeyboardOptions
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.Button
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.LinearProgressIndicator
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.OutlinedTextFieldDefaults
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.semantics.LiveRegionMode
import androidx.compose.ui.semantics.heading
import androidx.compose.ui.semantics.liveRegion
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.input.KeyboardType
import androidx.compose.ui.text.input.PasswordVisualTransformation
import androidx.compose.ui.unit.dp
import app.momentum.account.AccountInfo
import app.momentum.account.AccountRightsClient
import app.momentum.account.ExportJob
import app.momentum.design.Momentum
import app.momentum.design.tr
import java.text.DateFormat
import java.util.Date
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch

/**
 * "Your account" (settings): download your data (a zip of what Momentum keeps about you, saved
 * via the system file picker), and delete your account after a grace period.
 */
@Composable
fun YourAccountSection(onSignOut: () -> Unit) {
    // Without a settings model in the composition local, the section renders nothing.
    val model = LocalSocialForSettings.current ?: return
    val t = Momentum.tokens
    val context = LocalContext.current
    val scope = rememberCoroutineScope()
    // Nothing is drawn, and no client is built, until the model's core reports ready.
    if (!model.coreReady) return
    // The client is rebuilt only when the model instance changes. The token is passed as a lambda,
    // so each request reads the model's current token instead of the one present when the client
    // was created.
    val client = remember(model) { AccountRightsClient(model.core) { model.token } }

    var info by remember { mutableStateOf<AccountInfo?>(null) }
    // The raw state holder is kept next to the delegated variable so exportAccount can receive it
    // and update the export outside this composable's scope.
    val exportState = remember { mutableStateOf<ExportJob?>(null) }
    var export by exportState
    var loadFailed by remember { mutableStateOf<String?>(null) }
    val passwordState = remember { mutableStateOf("") }
    var password by passwordState
    var showDelete by remember { mutableStateOf(false) }

    // Load the current state (and any export already in flight) when the section opens.
    LaunchedEffect(Unit) {
        // The calls run in order, so if info() throws, currentExport() is not attempted and only
        // the handled message is shown.
        try {
            info = client.info()
            export = client.currentExport()
            loadFailed = null
        } catch (e: Exception) {
            loadFailed = model.handle(e)
        }
    }

    // While an export is preparing, quietly poll so the download unlocks on its own.
    LaunchedEffect(export?.id, export?.status) {
        // The loop stops once export is null or no longer working. A change of id or status also
        // cancels and restarts this effect, so at most one poller runs at a time.
        while (export?.working == true) {
            delay(4000)
            // Any failure is swallowed, and the next pass simply tries again after the same delay.
            try { export = client.currentExport() } catch (_: Throwable) {}
        }
    }

    // Saves the prepared zip to a place the person picks.
    val workingState = remember { mutableStateOf(false) }
    var working by workingState
    val actionErrorState = remember { mutableStateOf<String?>(null) }
    var actionError by actionErrorState
    var saved by remember { mutableStateOf<String?>(null) }

    // The callback reads export when the picker returns, not when it was opened, so a job replaced
    // in the meantime is the one that gets saved.
    val saveZip = rememberLauncherForActivityResult(ActivityResultContracts.CreateDocument("application/zip")) { uri ->
        val job = export ?: return@rememberLauncherForActivityResult
        // A null uri means the person closed the picker without choosing a place, so no save
        // starts and no message changes.
        if (uri == null) return@rememberLauncherForActivityResult
        // Clearing both messages first means the result shown afterwards belongs only to this
        // save.
        working = true; actionError = null; saved = null
        scope.launch {
            try {
                // The zip streams straight into the picked file. A null stream throws into the
                // catch below, so the person sees the error text.
                context.contentResolver.openOutputStream(uri)?.use { client.saveExport(job, it) }
                    ?: error("Couldn't open that location.")
                // Date(long) takes epoch milliseconds, so expiresAt is treated as milliseconds. It
                // is formatted as a medium date with a short time in the device locale.
                saved = tr("Saved. It expires on {0}.", DateFormat.getDateTimeInstance(DateFormat.MEDIUM, DateFormat.SHORT).format(Date(job.expiresAt)))
            } catch (e: Exception) {
                actionError = model.handle(e)
            } finally { working = false }
        }
    }

    Column(verticalArrangement = Arrangement.spacedBy(16.dp)) {
        loadFailed?.let {
            // The handled load error is passed through tr before it is shown.
            Text(tr(it), color = t.error, style = MaterialTheme.typography.bodyMedium)
        }

        // Download my data.
        Group {
            Column(Modifier.padding(20.dp), verticalArrangement = Arrangement.spacedBy(10.dp)) {
                Text(tr("Download my data"), style = MaterialTheme.typography.titleMedium, color = t.text, fontWeight = FontWeight.SemiBold, modifier = Modifier.semantics { heading() })
                Text(tr("A zip of what Momentum keeps about you: your profile, posts, messages you sent, files, settings and sign-in records. Momentum makes it in a few minutes; it can be downloaded for 24 hours. Up to 3 a day."), style = MaterialTheme.typography.bodyMedium, color = t.muted)

                // The branches are checked in order: a working job shows progress, a ready one
                // offers the save, and everything else (no job, or a job that is neither working
                // nor ready) offers a new request.
                when {
                    export?.working == true -> {
                        Text(tr("Preparing your data…"), style = MaterialTheme.typography.bodyMedium, color = t.text, modifier = Modifier.semantics { liveRegion = LiveRegionMode.Polite })
                        LinearProgressIndicator(modifier = Modifier.fillMaxWidth(), color = t.selected)
                        Text(tr("You can leave this page; it keeps going."), style = MaterialTheme.typography.bodySmall, color = t.muted)
                    }
                    export?.ready == true -> {
                        // This branch is reached only when export is non-null, so the non-null
                        // assertion holds here.
                        Text(tr("Ready until {0}.", DateFormat.getDateTimeInstance(DateFormat.MEDIUM, DateFormat.SHORT).format(Date(export!!.expiresAt))), style = MaterialTheme.typography.bodyMedium, color = t.text)
                        // A partial job still counts as ready, so it can be saved; it just gets an
                        // extra note.
                        if (export?.status == "partial") {
                            Text(tr("Some parts (from Momentum ID or Watch) weren't ready, so this zip has what Momentum could gather. It lists what's missing."), style = MaterialTheme.typography.bodySmall, color = t.muted)
                        }
                        // Opens the create-document picker with a suggested file name. The button
                        // is disabled while a save or request is busy.
                        Button(
                            onClick = { saveZip.launch("momentum-export.zip") },
                            modifier = Modifier.fillMaxWidth().heightIn(min = 52.dp),
                            enabled = !working,
                            shape = RoundedCornerShape(28.dp),
                            colors = ButtonDefaults.buttonColors(containerColor = t.action, contentColor = t.onAction),
                        ) { Text(tr(if (working) "Saving…" else "Save the zip")) }
                    }
                    else -> {
                        // An export that exists here is neither working nor ready, which is what
                        // the retry wording refers to.
                        if (export != null) {
                            Text(tr("The last request didn't finish. You can ask again."), style = MaterialTheme.typography.bodySmall, color = t.muted)
                        }
                        // Editing the password clears any earlier action error.
                        PasswordField(password, { password = it; actionError = null }, tr("Your password"))
                        // Setting working before launching disables this button at once, and its
                        // enabled rule also needs a non-empty password.
                        Button(
                            onClick = {
                                working = true; actionError = null
                                // The new job changes export's id or status, which starts the polling effect above.
                                scope.launch { exportAccount(client, model, passwordState, exportState, actionErrorState, workingState) }
                            },
                            modifier = Modifier.fillMaxWidth().heightIn(min = 52.dp),
                            enabled = password.isNotEmpty() && !working,
                            shape = RoundedCornerShape(28.dp),
                            colors = ButtonDefaults.buttonColors(containerColor = t.action, contentColor = t.onAction),
                        ) { Text(tr(if (working) "Checking…" else "Request my data")) }
                    }
                }

                // saved is shown as it stands because it was already run through tr when it was
                // built.
                saved?.let { Text(it, style = MaterialTheme.typography.bodyMedium, color = t.success, modifier = Modifier.semantics { liveRegion = LiveRegionMode.Polite }) }
                actionError?.let { Text(tr(it), style = MaterialTheme.typography.bodyMedium, color = t.error, modifier = Modifier.semantics { liveRegion = LiveRegionMode.Assertive }) }
            }
        }

        // Delete my account.
        val deletable = info?.takeIf { it.lifecycle } ?: return@Column
        Group {
            Column(Modifier.padding(20.dp), verticalArrangement = Arrangement.spacedBy(10.dp)) {
                Text(tr("Delete my account"), style = MaterialTheme.typography.titleMedium, color = t.text, fontWeight = FontWeight.SemiBold, modifier = Modifier.semantics { heading() })
                Text(
                    tr("Your account is deleted {0} days after you ask. Until then it's switched off: you're signed out everywhere and people can't see your profile. Changed your mind? Use Cancel deletion on the sign-in screen with your Momentum ID and password.", deletable.graceDays),
                    style = MaterialTheme.typography.bodyMedium, color = t.muted,
                )
                Text(
                    tr("After that, your profile, posts, files and sign-in records are deleted for good. Messages you sent stay in other people's chats as \"Deleted account\". Your college keeps its own records, such as attendance and marks."),
                    style = MaterialTheme.typography.bodySmall, color = t.muted,
                )
                // Lists the group names comma-separated. The delete button below stays disabled
                // while this list has any entries.
                if (deletable.groupsNeedingAdmin.isNotEmpty()) {
                    Text(
                        tr("First give these groups a new admin: {0}", deletable.groupsNeedingAdmin.joinToString(", ")),
                        style = MaterialTheme.typography.bodyMedium, color = t.warning,
                    )
                }
                OutlinedButton(
                    onClick = { showDelete = true },
                    modifier = Modifier.fillMaxWidth().heightIn(min = 52.dp),
                    enabled = deletable.groupsNeedingAdmin.isEmpty(),
                    shape = RoundedCornerShape(28.dp),
                ) { Text(tr("Delete my account…"), color = if (deletable.groupsNeedingAdmin.isEmpty()) t.error else t.muted) }
            }
        }

        if (showDelete) {
            // graceDays from the same info value feeds both the dialog text and the notice below,
            // so the two show the same number of days.
            DeleteAccountDialog(
                days = deletable.graceDays,
                client = client,
                model = model,
                onCancel = { showDelete = false },
                onDeleted = {
                    showDelete = false
                    app.momentum.spaces.SignOutNotice.next = tr("Your account will be deleted in {0} days. Changed your mind? Use Cancel deletion below with your Momentum ID and password.", deletable.graceDays)
                    onSignOut()
                },
            )
        }
    }
}

/**
 * Single-line field that masks its input, asks for a password keyboard and turns autocorrect off.
 * Changes are forwarded through onChange, so the caller owns the value.
 */
@Composable
private fun PasswordField(value: String, onChange: (String) -> Unit, label: String) {
    val t = Momentum.tokens
    OutlinedTextField(
        value = value, onValueChange = onChange,
        label = { Text(label) }, singleLine = true,
        visualTransformation = PasswordVisualTransformation(),
        keyboardOptions = KeyboardOptions(keyboardType = KeyboardType.Password, autoCorrectEnabled = false),
        modifier = Modifier.fillMaxWidth().heightIn(min = 56.dp), shape = RoundedCornerShape(16.dp),
        colors = OutlinedTextFieldDefaults.colors(focusedBorderColor = t.selected, unfocusedBorderColor = t.border),
    )
}

/**
 * The deletion confirmation: asks for the password and states how many days remain before the
 * account is deleted.
 */
@Composable
private fun DeleteAccountDialog(
    days: Int,
    client: AccountRightsClient,
    model: SocialViewModel,
    onCancel: () -> Unit,
    onDeleted: () -> Unit,
) {
    val t = Momentum.tokens
    val scope = rememberCoroutineScope()
    // The dialog keeps its own password state, separate from the export field, so the two inputs
    // never share text.
    val passwordState = remember { mutableStateOf("") }
    var password by passwordState
    val deletingState = remember { mutableStateOf(false) }
    var deleting by deletingState
    // "" while there is no error.
    val errorState = remember { mutableStateOf("") }
    var error by errorState
    // Tapping outside or pressing back does nothing while a deletion is running.
    AlertDialog(
        onDismissRequest = { if (!deleting) onCancel() },
        title = { Text(tr("Delete your account?"),) },
        text = {
            Column(verticalArrangement = Arrangement.spacedBy(10.dp)) {
                Text(
                    tr("You'll be signed out on every device now. Your account is deleted in {0} days unless you cancel before then.", days),
                    color = t.text,
                )
                // Typing clears the previous error, which hides the message below.
                PasswordField(password, { password = it; error = "" }, tr("Your password"))
                // The message is shown only while error is non-empty, and it is announced
                // assertively to accessibility services.
                error.takeIf { it.isNotEmpty() }?.let { Text(tr(it), style = MaterialTheme.typography.bodySmall, color = t.error, modifier = Modifier.semantics { liveRegion = LiveRegionMode.Assertive }) }
            }
        },
        confirmButton = {
            TextButton(
                onClick = {
                    deleting = true; error = ""
                    // A failure keeps the dialog open with the message.
                    scope.launch { deleteAccount(client, onDeleted, model, passwordState, errorState, deletingState) }
                },
                enabled = password.isNotEmpty() && !deleting,
            ) {
                Text(tr(if (deleting) "Deleting…" else "Delete"), color = t.error)
            }
        },
        dismissButton = { TextButton(onClick = onCancel, enabled = !deleting) { Text(tr("Cancel")) } },
    )
}
