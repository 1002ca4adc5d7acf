/*
 * Compose UI for the phone settings: it lists the account's phones with a confirmed remove flow,
 * shows this copy's version and device ID, and drives the update flow from a PhoneViewModel. Each
 * screen reads the model's state (devices, devicesError, message, busy, update, prompt,
 * requiredBlocking) and changes it through the model's methods, with a few direct writes to
 * message and update. Removal runs from a row's button to the RemovePhone dialog, then
 * removePhoneRequest and model.remove, whose callback reports null on success or an error text.
 * Update status is drawn by UpdateBody, which is shared by the About card, the prompt dialog in
 * UpdateHost and the full-screen required gate. Each of these hosts passes a callback that opens
 * the install-permission settings through an activity-result launcher; coming back from settings
 * calls permissionReturned.
 */
package app.momentum.spaces

import androidx.compose.ui.graphics.Color
import androidx.compose.ui.semantics.contentDescription
import androidx.compose.ui.semantics.SemanticsPropertyReceiver
import androidx.compose.material3.HorizontalDivider
import android.content.ActivityNotFoundException
import android.content.Context
import android.content.Intent
import android.net.Uri
import android.provider.Settings
import android.text.format.DateUtils
import androidx.activity.compose.rememberLauncherForActivityResult
import androidx.activity.result.contract.ActivityResultContracts
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.RowScope
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.WindowInsets
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.safeDrawing
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.layout.windowInsetsPadding
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.text.KeyboardOptions
import androidx.compose.foundation.text.selection.SelectionContainer
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.Button
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.LinearProgressIndicator
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.ProvidableCompositionLocal
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.runtime.staticCompositionLocalOf
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.semantics.LiveRegionMode
import androidx.compose.ui.semantics.heading
import androidx.compose.ui.semantics.liveRegion
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.text.font.FontFamily
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.input.KeyboardType
import androidx.compose.ui.text.input.PasswordVisualTransformation
import androidx.compose.ui.unit.dp
import app.momentum.account.InstallSource
import app.momentum.account.PhoneInfo
import app.momentum.account.PhoneRecord
import app.momentum.design.Momentum
import app.momentum.design.MomentumTokens
import app.momentum.design.RoleIcon
import app.momentum.design.tr
import kotlin.math.abs

/**
 * Composition local for the phone view model. It defaults to null, so a read with no provider
 * above it gets null rather than failing. Because it is static, providing a new value recomposes
 * everything under the provider, not only the composables that read it.
 */
val LocalPhone: ProvidableCompositionLocal<PhoneViewModel?> = staticCompositionLocalOf<PhoneViewModel?> { null }

/**
 * Turns a last-seen time in epoch milliseconds into text. Zero or a negative value gives "never",
 * and any time within 60 seconds of now on either side gives "just now". Otherwise DateUtils gives
 * a relative span rounded to minutes. For example, 30 000 ms ago reads "just now", while 5 minutes
 * ago reads like "5 minutes ago" in the device language.
 */
private fun seen(at: Long): String = if (at <= 0) tr("never")
    else if (abs(System.currentTimeMillis() - at) < 60_000) tr("just now")
    else android.text.format.DateUtils.getRelativeTimeSpanString(at, System.currentTimeMillis(), DateUtils.MINUTE_IN_MILLIS).toString()

/**
 * Only the exact string "next" maps to Spaces Next. Any other value, including an empty or unknown
 * edition, shows as plain Spaces.
 */
private fun editionName(edition: String): String = if (edition == "next") "Spaces Next" else "Spaces"

/**
 * Tries each settings screen in turn through the launch callback and returns whether one opened.
 * The per-app unknown-sources screen comes first, and the app details screen is the fallback for
 * phones without it. Because any stops at the first target that launches, at most one screen
 * opens. Only ActivityNotFoundException means "try the next one"; any other exception from launch
 * propagates to the caller.
 */
private fun openInstallPermission(context: Context, launch: (Intent) -> Unit): Boolean {
    // The package: URI points both screens at this app rather than at a list of all apps.
    val packageUri = Uri.parse("package:${context.packageName}")
    val targets = listOf(
        Intent("android.settings.MANAGE_UNKNOWN_APP_SOURCES", packageUri),
        Intent(Settings.ACTION_APPLICATION_DETAILS_SETTINGS, packageUri),
    )
    return targets.any { target ->
        try {
            launch(target)
            true
        } catch (_: ActivityNotFoundException) {
            false
        }
    }
}

/**
 * Shows the account's phones in one of four states (error, loading, empty or the list), chosen
 * from devices and devicesError. Tapping Remove on a row stores that phone in confirmRemove. The
 * RemovePhone dialog then shows until it is dismissed or the removal succeeds.
 */
@Composable
fun YourDevicesSection(vm: PhoneViewModel) {
    val tokens = Momentum.tokens
    // Holds the phone whose removal is being confirmed; null means no dialog. It uses plain
    // remember, so the pick is lost when this composable leaves composition or the activity is
    // recreated.
    val confirmRemove = remember { mutableStateOf<PhoneRecord?>(null) }

    // Runs on first composition and again whenever vm.bound changes. It clears the old message
    // before refetching, so an earlier notice is not shown beside fresh data.
    LaunchedEffect(vm.bound) {
        vm.message = null
        vm.refreshDevices()
    }

    Column(verticalArrangement = Arrangement.spacedBy(16.dp), horizontalAlignment = Alignment.Start) {
        Text(
            tr("Phones with Spaces where you're signed in. Each copy of the app has its own Momentum device ID; Momentum never reads your phone's IMEI, serial number or advertising ID."),
            style = MaterialTheme.typography.bodyMedium,
            color = tokens.muted,
        )

        // A polite live region makes screen readers read a new message without interrupting what
        // they are saying.
        vm.message?.let {
            Text(
                it,
                modifier = Modifier.semantics { liveRegion = LiveRegionMode.Polite },
                style = MaterialTheme.typography.bodyMedium,
                color = tokens.text,
            )
        }

        when {
            // The order of the branches matters. devicesError shows only while devices is null, so
            // a loaded list wins over any error. The devices!! calls below cannot throw, because
            // the first two branches catch null.
            vm.devices == null && vm.devicesError != null -> Group { ErrorContent(vm, tokens) }
            vm.devices == null -> Group { LoadingRow(tokens) }
            vm.devices!!.isEmpty() -> Group { NoPhonesText(tokens) }
            else -> Group { PhoneList(vm.devices!!, confirmRemove) }
        }

        Text(
            tr("Don't recognise a phone? Remove it, then change your password on the Momentum ID website. Fingerprint sign-in keys and website passkeys are in Settings › Security."),
            style = MaterialTheme.typography.bodySmall,
            color = tokens.muted,
        )
    }

    // The dialog shows while a phone is picked. Its dismiss callback resets confirmRemove to null,
    // which removes the dialog from composition along with its password and error state.
    confirmRemove.value?.let { rec ->
        RemovePhone(vm, rec) { confirmRemove.value = null }
    }
}

// Content of the YourDevicesSection device list: its error, loading and empty states, and the list itself.

@Composable
private fun ErrorContent(
    model: PhoneViewModel,
    tokens: MomentumTokens,
    ) {
    Column(
        modifier = Modifier.padding(16.dp),
        verticalArrangement = Arrangement.spacedBy(8.dp),
    ) {
        // orEmpty only satisfies the nullable type, since this content is reached only when
        // devicesError is non-null.
        Text(
            text = model.devicesError.orEmpty(),
            color = tokens.error,
            style = MaterialTheme.typography.bodyMedium,
        )
        // Refetches the list. The error text stays until refreshDevices changes devices or
        // devicesError.
        TextButton(onClick = { model.refreshDevices() }) {
            Text(text = tr("Try again"), color = tokens.selected)
        }
    }
}

@Composable
private fun LoadingRow(
    tokens: MomentumTokens,
    ) {
    Row(
        modifier = Modifier.padding(16.dp),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        CircularProgressIndicator(modifier = Modifier.size(20.dp), color = tokens.selected, strokeWidth = 2.dp)
        Spacer(Modifier.width(12.dp))
        Text(text = tr("Loading…"), color = tokens.muted)
    }
}

@Composable
private fun NoPhonesText(
    tokens: MomentumTokens,
    ) {
    Text(
        text = tr("No phones yet."),
        modifier = Modifier.padding(16.dp),
        color = tokens.muted,
        style = MaterialTheme.typography.bodyMedium,
    )
}

/**
 * Each row's remove callback captures its own phone, so a tap stores exactly that record in state.
 */
@Composable
private fun PhoneList(
    list: List<PhoneRecord>,
    state: MutableState<PhoneRecord?>,
    ) {
    Column(verticalArrangement = Arrangement.Top) {
        list.forEachIndexed { index, phone ->
            PhoneRow(
                phone,
                { state.value = phone },
            )
            // Dividers go only between rows. With three phones, indices 0 and 1 get one and index
            // 2 (the lastIndex) gets none; a single phone gets none.
            if (index < list.lastIndex) {
                HorizontalDivider()
            }
        }
    }
}

// Clears the picked phone.
private fun clearPicked(state: MutableState<PhoneRecord?>) {
    state.value = null
}

// One phone's row: its icon, name, details and a remove button when the phone
// is not the current one.
@Composable
private fun PhoneRow(record: PhoneRecord, onRemove: () -> Unit) {
    val tokens = Momentum.tokens
    Row(
        modifier = Modifier
            // Minimum height only, so the row can grow with its content.
            // The remove action below keeps a 48dp minimum touch target.
            .fillMaxWidth()
            .heightIn(min = 72.dp)
            .padding(start = 16.dp, top = 10.dp, end = 8.dp, bottom = 10.dp),
        horizontalArrangement = Arrangement.spacedBy(16.dp),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        // A 40dp tile, clipped before the tinted background so the tint follows the rounded
        // corners.
        Box(
            modifier = Modifier
                .size(40.dp)
                .clip(RoundedCornerShape(12.dp))
                .background(tokens.cyan.copy(alpha = 0.10f)),
            contentAlignment = Alignment.Center,
        ) {
            // The icon role marks the current phone. The icon is decorative (null description)
            // because the name and badge carry the meaning.
            RoleIcon(
                role = if (record.current) "phone-check" else "devices",
                contentDescription = null,
                tint = tokens.text,
            )
        }
        Column(
            modifier = Modifier.weight(1f),
            verticalArrangement = Arrangement.spacedBy(2.dp),
        ) {
            // Name, with a "This phone" badge on the current phone.
            Row(
                horizontalArrangement = Arrangement.spacedBy(8.dp),
                verticalAlignment = Alignment.CenterVertically,
            ) {
                // weight with fill = false lets a long name shrink into the space left, keeping
                // the badge in the row, while a short name takes only its own width.
                Text(
                    text = record.name,
                    style = MaterialTheme.typography.titleSmall,
                    color = tokens.text,
                    fontWeight = FontWeight.SemiBold,
                    modifier = Modifier.weight(1f, fill = false),
                )
                // A pill badge: RoundedCornerShape(50) means 50 percent corners, so both ends are
                // fully round.
                if (record.current) {
                    Text(
                        text = "This phone".tr(),
                        style = MaterialTheme.typography.labelSmall,
                        color = tokens.onAction,
                        modifier = Modifier
                            .clip(RoundedCornerShape(50))
                            .background(tokens.action)
                            .padding(horizontal = 8.dp, vertical = 2.dp),
                    )
                }
            }
            // The device id, monospaced.
            Text(
                text = record.deviceId,
                style = MaterialTheme.typography.bodySmall,
                color = tokens.text,
                fontFamily = FontFamily.Monospace,
            )
            // Builds the details line. For example, edition "next", version "2.3" and Android "14"
            // give "Spaces Next 2.3 · Android 14 · " followed by the translated install-source
            // label.
            Text(
                text = tr(
                    "{0} {1} · Android {2} · {3}",
                    editionName(record.edition),
                    record.versionName,
                    record.android,
                    record.source.label.tr(),
                ),
                style = MaterialTheme.typography.bodySmall,
                color = tokens.muted,
            )
            // The "Signed out" prefix appears only on a phone that is neither signed in nor
            // current. The current phone always reads plain "Last seen", whatever signedIn holds.
            Text(
                text = if (!record.signedIn && !record.current)
                    tr("Signed out · last seen {0}", seen(record.lastSeenAt))
                else tr("Last seen {0}", seen(record.lastSeenAt)),
                style = MaterialTheme.typography.bodySmall,
                color = tokens.muted,
            )
        }
        // The current phone gets no remove button, so this list can only remove other phones.
        if (!record.current) {
            TextButton(
                onClick = onRemove,
                modifier = Modifier
                    .heightIn(min = 48.dp)
                    .semantics { phoneRowSemantics(record, this) },
            ) { phoneRowRemoveLabel(tokens) }
        }
    }
}

/**
 * Also used as the remove button's content description, through phoneRowSemantics.
 */
fun phoneRowRemoveDescription(record: PhoneRecord): String =
    tr("Remove {0}", record.name)

/**
 * Declared on RowScope so it can go straight into TextButton's content slot.
 */
@Composable
internal fun RowScope.phoneRowRemoveLabel(tokens: MomentumTokens) {
    Text(tr("Remove"), color = tokens.error)
}

/**
 * Confirms removing a phone. A signed-in phone can only be removed once its password is entered;
 * an already signed-out phone needs none.
 */
@Composable
private fun RemovePhone(model: PhoneViewModel, record: PhoneRecord, onDismiss: () -> Unit) {
    val tokens = Momentum.tokens
    // Password and error are remembered inside the dialog, so both start empty each time the
    // dialog opens for a phone.
    val password = remember { mutableStateOf("") }
    val error = remember { mutableStateOf<String?>(null) }
    // Back presses and outside taps are ignored while a request runs, so the dialog cannot close
    // before the callback reports the result.
    AlertDialog(
        onDismissRequest = { if (!model.busy) onDismiss() },
        confirmButton = {
            TextButton(
                onClick = {
                    removePhoneRequest(model, record, password, onDismiss, error)
                },
                // A signed-in phone needs a password before it can be removed; nothing runs while busy.
                enabled = (!record.signedIn || password.value.isNotEmpty()) && !model.busy,
            ) { removePhoneAction(model, record, tokens, this) }
        },
        dismissButton = { removePhoneButton(onDismiss, model) },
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
                // The password field appears only for a signed-in phone, matching the confirm
                // button's enabled rule and the request, which sends a password only in that case.
                if (record.signedIn) {
                    // Any edit clears the last error, so a rejected password's message goes away
                    // as soon as the user retypes.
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

/** Label of the remove dialog's confirm button; a signed-in phone is signed out as it is removed. */
@Composable
private fun removePhoneAction(model: PhoneViewModel, record: PhoneRecord, tokens: MomentumTokens, scope: RowScope): Unit =
    Text(
        tr(if (model.busy) "Checking…" else if (record.signedIn) "Sign out and remove" else "Remove"),
        color = tokens.error,
    )

/**
 * Cancel is disabled while busy, matching the dialog's dismiss rule, so a removal in progress
 * cannot be left from here.
 */
@Composable
private fun removePhoneButton(function: () -> Unit, model: PhoneViewModel) {
    TextButton(onClick = function, enabled = !model.busy) {
        Text(tr("Cancel"))
    }
}

// Only a signed-in phone sends the entered password along with the removal.
private fun removePhoneRequest(model: PhoneViewModel, record: PhoneRecord, password: MutableState<String>, function: () -> Unit, error: MutableState<String?>) {
    // A signed-out phone sends null, whatever the password state holds. The result arrives in
    // removePhoneCallback.
    model.remove(record, if (record.signedIn) password.value else null) { removePhoneCallback(function, error, password, it) }
}

/**
 * Handles the result of model.remove: null means success, and any string is the error to show. On
 * success, the password is cleared and the dismiss callback runs, which closes the dialog. On
 * failure, the dialog stays open with the error shown and the typed password kept, so the user can
 * correct it.
 */
private fun removePhoneCallback(function: () -> Unit, error: MutableState<String?>, password: MutableState<String>, string: String?) {
    error.value = string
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
        // info() runs once per vm.bound value rather than on every recomposition. runCatching
        // turns any exception from it into null; the header then hides the version lines and the
        // ID shows a dash.
        runCatching {
            vm.identity.info()
        }.getOrNull()
    }
    Column(verticalArrangement = Arrangement.spacedBy(16.dp)) {
        Group {
            aboutSectionHeader(tokens, info)
        }
        Group {
            AboutSectionContent(tokens, info)
        }
        // Not wrapped in Group here, because UpdateCard wraps itself in one.
        UpdateCard(vm)
    }
}

@Composable
private fun aboutSectionHeader(tokens: MomentumTokens, info: PhoneInfo?) {
    Column(modifier = Modifier.padding(20.dp), verticalArrangement = Arrangement.spacedBy(6.dp)) {
        // Always shows "Spaces", because editionName gets the literal "spaces", not the installed
        // edition.
        Text(editionName("spaces"), style = MaterialTheme.typography.titleMedium, color = tokens.text)
        if (info != null) {
            // For example, versionName "2.3" and versionCode 230 read "Version 2.3 (230)".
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

@Composable
private fun AboutSectionContent(tokens: MomentumTokens, info: PhoneInfo?) {
    Column(
        modifier = Modifier.padding(20.dp),
        verticalArrangement = Arrangement.spacedBy(6.dp),
    ) {
        Text(
            text = tr("Momentum device ID"),
            modifier = Modifier.semantics { heading() },
            style = MaterialTheme.typography.labelLarge,
            color = tokens.muted,
        )
        // SelectionContainer lets the user select and copy the ID.
        SelectionContainer {
            Text(
                text = info?.deviceId ?: "—",
                style = MaterialTheme.typography.titleLarge,
                fontFamily = FontFamily.Monospace,
                fontWeight = FontWeight.SemiBold,
                color = tokens.text,
            )
        }
        Text(
            text =
                tr(
                    "This copy of Spaces made this ID itself. Momentum uses it to list your phones and to send this phone a particular update. It stays the same when the app updates.",
                ),
            style = MaterialTheme.typography.bodySmall,
            color = tokens.muted,
        )
    }
}

// ── Updates ──────────────────────────────────────────────────────────────────

@Composable
private fun UpdateCard(model: PhoneViewModel) {
    val tokens = Momentum.tokens
    val context = LocalContext.current
    // Called when the user comes back from the install-permission settings screen.
    val launcher =
        rememberLauncherForActivityResult(ActivityResultContracts.StartActivityForResult()) {
            // The result code is not inspected. Coming back from settings always calls
            // permissionReturned with this context.
            model.permissionReturned(context)
        }
    Group {
        Column(
            modifier = Modifier.padding(20.dp),
            verticalArrangement = Arrangement.spacedBy(10.dp),
        ) {
            Text(
                text = tr("Updates"),
                modifier = Modifier.semantics { heading() },
                style = MaterialTheme.typography.titleSmall,
                fontWeight = FontWeight.SemiBold,
                color = tokens.text,
            )
            // The lambda returns whether any settings screen opened. UpdateBody uses that to
            // decide whether to show the manual steps.
            UpdateBody(model, { openInstallPermission(context) { launcher.launch(it) } })
        }
    }
}

// Update-status section of the phone UI: a message and buttons for each update state.
@Composable
private fun UpdateBody(model: PhoneViewModel, allowInstalls: () -> Boolean, compact: Boolean = false) {
    val tokens = Momentum.tokens
    val context = LocalContext.current
    // Read once into a local so that each branch's smart casts apply to a single snapshot of
    // model.update.
    val state = model.update
    // Lets screen readers announce the status line when it changes.
    val spoken = Modifier.semantics { liveRegion = LiveRegionMode.Polite }
    when (state) {
        // Idle, UpToDate and Failed share one layout: an optional status line and one action
        // button. Idle shows only the button.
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

        UpdateState.Checking -> Row(verticalAlignment = Alignment.CenterVertically) {
            CircularProgressIndicator(modifier = Modifier.size(20.dp), color = tokens.selected, strokeWidth = 2.dp)
            Spacer(Modifier.width(12.dp))
            Text(tr("Checking…"), color = tokens.muted)
        }

        is UpdateState.Available -> {
            // Available and Downloading both name the offer by its edition and version, so the
            // same offer reads the same in both states.
            val edition = editionName(state.offer.edition)
            val version = state.offer.versionName
            Text(
                if (compact) "$edition $version"
                else tr("Update available: {0} {1}", edition, version),
                modifier = spoken,
                color = tokens.text, fontWeight = FontWeight.SemiBold, style = MaterialTheme.typography.bodyLarge,
            )
            // Blank notes are skipped, so no empty paragraph appears.
            if (state.offer.notes.isNotBlank()) {
                Text(state.offer.notes, color = tokens.text, style = MaterialTheme.typography.bodyMedium)
            }
            // The size is shown in MiB with one decimal: 15 728 640 bytes / 1 048 576 = 15.0.
            // String.format uses the default locale, so the decimal separator can be a comma.
            Text(
                tr("{0} MB · from Momentum. Spaces checks the file and its signature before Android asks you to install.", "%.1f".format(state.offer.bytes / 1_048_576.0)),
                color = tokens.muted, style = MaterialTheme.typography.bodySmall,
            )
            // In compact mode (the prompt dialog), this returns before the install button. The
            // dialog's own Download button starts the download instead.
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
            // Progress is passed as a lambda, so it is read at draw time and the bar follows done
            // as it changes.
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
            // Only InstallSource.PLAY gets a named store and an Open button. Any other source gets
            // the generic text and no button.
            Text(
                if (state.source == InstallSource.PLAY)
                    tr("Updates come from Google Play. This copy of Spaces was installed from Google Play, so it only updates there.")
                else tr("Updates come from the app store this copy was installed from."),
                modifier = spoken,
                color = tokens.text, style = MaterialTheme.typography.bodyMedium,
            )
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
            // One tap either resumes the install if permission is already granted, opens a
            // settings screen, or sets nothingOpened.
            Button(
                onClick = { openInstallSettings(context, model, allowInstalls, nothingOpened) },
                colors = ButtonDefaults.buttonColors(containerColor = tokens.action, contentColor = tokens.onAction),
            ) { Text(tr("Open installing settings")) }
            // nothingOpened is remembered inside this branch, so it is forgotten, and starts false
            // again, once the state leaves NeedsPermission.
            if (nothingOpened.value) {
                Text(
                    tr("This phone has no shortcut to that setting. Open Settings › Apps › Spaces › Install unknown apps, turn it on, then tap the button again."),
                    color = tokens.text, style = MaterialTheme.typography.bodySmall,
                )
            }
        }
    }
}

/**
 * Shows update UI over the app. When requiredBlocking is set, the full-screen gate replaces
 * everything else. Otherwise a prompt dialog appears when prompt is set and the state has
 * something to show. onSignOut, when given, adds a Sign out button to the gate.
 */
@Composable
fun UpdateHost(vm: PhoneViewModel, onSignOut: (() -> Unit)? = null) {
    val tokens = Momentum.tokens
    val context = LocalContext.current
    // Registered before either early return, so the launcher is created on every composition,
    // whichever branch follows.
    val permissionLauncher = rememberLauncherForActivityResult(ActivityResultContracts.StartActivityForResult()) { vm.permissionReturned(context) }
    val update = vm.update
    // The gate replaces the dialog entirely; the return skips the prompt checks below.
    if (vm.requiredBlocking) {
        RequiredUpdateContent(tokens, vm, { openInstallPermission(context, permissionLauncher::launch) }, update, context, onSignOut)
        return
    }
    // There is no dialog for Idle, UpToDate or FromStore. For Checking, Available, Downloading,
    // Installing, Failed and NeedsPermission, the dialog shows as long as prompt is set.
    if (!vm.prompt || update is UpdateState.Idle || update is UpdateState.UpToDate || update is UpdateState.FromStore) return
    // Only Available can be dismissed, through the scrim, back or Later, all of which call
    // vm.later. The other states show no Later button and ignore dismiss, so the dialog follows
    // the state until it changes. NeedsPermission gets a Continue button that calls
    // permissionReturned.
    AlertDialog(
        // Scrim or back defers only an available update.
        onDismissRequest = { if (update is UpdateState.Available) vm.later() },
        confirmButton = {
            when (update) {
                is UpdateState.Available -> ActionButton("Download", tokens.selected) { vm.download(context) }
                is UpdateState.NeedsPermission -> ActionButton("Continue", tokens.selected) { vm.permissionReturned(context) }
                else -> Unit
            }
        },
        dismissButton = {
            when (update) {
                is UpdateState.Available -> UiActionButton("Later", { vm.later() })
                else -> Unit
            }
        },
        icon = { RoleIcon("download", null, tint = tokens.text) },
        title = { Text(tr("Update available")) },
        text = { Column(verticalArrangement = Arrangement.spacedBy(10.dp)) { UpdateBody(vm, { openInstallPermission(context, permissionLauncher::launch) }, compact = true) } },
    )
}

// Full-screen content of the "update required" gate.
@Composable
private fun RequiredUpdateContent(
    tokens: MomentumTokens,
    model: PhoneViewModel,
    signInVisible: () -> Boolean,
    state: UpdateState,
    context: Context,
    onSignOut: (() -> Unit)?,
) {
    // Fills the screen with the background colour and keeps the content clear of system bars and
    // cutouts through the safeDrawing insets.
    Column(
        Modifier
            .fillMaxSize()
            .background(tokens.bg)
            .windowInsetsPadding(WindowInsets.safeDrawing)
            .padding(24.dp),
        verticalArrangement = Arrangement.spacedBy(14.dp),
    ) {
        // Glyph + heading.
        RoleIcon("download", null, tint = tokens.text, size = 32.dp)
        Text(
            tr("Update required"),
            color = tokens.text,
            style = MaterialTheme.typography.headlineSmall,
            fontWeight = FontWeight.Bold,
            modifier = Modifier.semantics { heading() },
        )
        Text(
            tr("Momentum needs this phone on the newest Spaces to keep working. Your chats, posts and files are safe and stay in your account."),
            color = tokens.text,
            style = MaterialTheme.typography.bodyMedium,
        )
        // UpdateBody is used non-compact here, and signInVisible reaches it as its allowInstalls
        // callback.
        UpdateBody(model, signInVisible)

        if (state is UpdateState.Available) {
            // remember keyed on model and context keeps one lambda instance across recompositions;
            // it is replaced only if either key changes.
            val download = remember(model, context) { { model.download(context) } }
            Button(
                onClick = download,
                modifier = Modifier
                    .fillMaxWidth()
                    .heightIn(min = 48.dp),
                colors = ButtonDefaults.buttonColors(
                    containerColor = tokens.action, contentColor = tokens.onAction,
                ),
            ) { Text(tr("Download update")) }
        }
        // After a failed download: a hint and a way to continue for now.
        if (state is UpdateState.Failed) {
            // Shown only after a failure, below UpdateBody's status line and its retry or check
            // button.
            Text(
                tr("If it keeps failing, check your connection or space on the phone. You can continue for an hour and try again later."),
                color = tokens.muted,
                style = MaterialTheme.typography.bodySmall,
            )
            TextButton(
                onClick = remember(model) { { model.continueForNow() } },
                modifier = Modifier.heightIn(min = 48.dp),
            ) { Text(tr("Continue for now"), color = tokens.selected) }
        }
        // Offered only when the caller supplies a sign-out action.
        if (onSignOut != null) {
            // Uses the caller's callback as it is; this screen does not change update state itself
            // on sign-out.
            TextButton(onClick = onSignOut, modifier = Modifier.heightIn(min = 48.dp)) {
                Text(tr("Sign out"), color = tokens.error)
            }
        }
    }
}

// ── Helpers the sections above call ─────────────────────────────────────────

/** One settings group: its content on a rounded surface card. */
@Composable
fun Group(content: @Composable () -> Unit) {
    // Full width, clipped to 24dp corners before the background is drawn, so the surface colour
    // follows the rounded shape.
    Box(Modifier.fillMaxWidth().clip(RoundedCornerShape(24.dp)).background(Momentum.tokens.surface)) { content() }
}

private fun phoneRowSemantics(record: PhoneRecord, props: SemanticsPropertyReceiver) {
    // Sets only the content description; other semantics of the remove button are left as
    // TextButton provides them.
    props.contentDescription = phoneRowRemoveDescription(record)
}

/**
 * A getter, so tr runs on each read rather than once when the file's properties are first set up.
 */
private val phoneFieldLabel: String get() = tr("Password")

/** Tries the failed offer again: it becomes the offer on show, then downloads. */
private fun retryInstall(model: PhoneViewModel, context: Context) {
    // Does nothing if the state is no longer Failed or carries no offer. Otherwise, update is set
    // to Available with that offer before download runs. That way the download starts from the
    // same state that a normal Download tap sees.
    val offer = (model.update as? UpdateState.Failed)?.offer ?: return
    model.update = UpdateState.Available(offer)
    model.download(context)
}

private fun checkForUpdates(model: PhoneViewModel) = model.check()

private fun installUpdate(model: PhoneViewModel, context: Context) = model.download(context)

/** The downloaded share, 0..1; a zero or unknown size reads as full rather than NaN. */
private fun downloadProgress(state: UpdateState.Downloading): Float =
    (state.done.toFloat() / state.offer.bytes.coerceAtLeast(1L)).coerceIn(0f, 1f)

/** Opens Spaces in the Play Store app, or its web listing when the app is missing. */
private fun openStoreListing(context: Context) {
    // Tries the Play Store app first, using the market URI pinned to its package.
    // FLAG_ACTIVITY_NEW_TASK is needed because the context passed in may not be an Activity.
    val packageName = context.packageName
    try {
        context.startActivity(
            Intent(Intent.ACTION_VIEW, Uri.parse("market://details?id=$packageName"))
                .setPackage("com.android.vending")
                .addFlags(Intent.FLAG_ACTIVITY_NEW_TASK),
        )
    } catch (e: ActivityNotFoundException) {
        // The fallback is the web listing. runCatching drops any failure, so if no app handles
        // that either, the tap does nothing.
        runCatching {
            context.startActivity(
                Intent(Intent.ACTION_VIEW, Uri.parse("https://play.google.com/store/apps/details?id=$packageName"))
                    .addFlags(Intent.FLAG_ACTIVITY_NEW_TASK),
            )
        }
    }
}

@Composable
private fun storeButtonContent(tokens: MomentumTokens, scope: RowScope) {
    Text(tr("Open in Google Play"), color = tokens.selected)
}

/** Already allowed: the install resumes. Otherwise the settings screen opens, or [nothingOpened] is set. */
private fun openInstallSettings(context: Context, model: PhoneViewModel, allowInstalls: () -> Boolean, nothingOpened: MutableState<Boolean>) {
    // canRequestPackageInstalls is true once the user has allowed this app to install packages. In
    // that case no settings screen is needed, and permissionReturned resumes at once. Otherwise
    // allowInstalls tries the settings screens; if one opens, the launcher's result calls
    // permissionReturned later. nothingOpened is set only when no screen opens.
    if (context.packageManager.canRequestPackageInstalls()) model.permissionReturned(context)
    else if (!allowInstalls()) nothingOpened.value = true
}

@Composable
private fun ActionButton(label: String, color: Color, onClick: () -> Unit) {
    // The label goes through tr here, so callers pass the untranslated text, as UpdateHost does
    // with "Download" and "Continue".
    TextButton(onClick = onClick) { Text(tr(label), color = color) }
}

@Composable
private fun UiActionButton(label: String, onClick: () -> Unit, modifier: Modifier = Modifier) {
    // Same as ActionButton but with the muted colour for a secondary choice, and it accepts an
    // optional modifier.
    TextButton(onClick = onClick, modifier = modifier) { Text(tr(label), color = Momentum.tokens.muted) }
}
