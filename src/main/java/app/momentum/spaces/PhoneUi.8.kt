/*
 * Composables that draw the phone app's update screens. They cover a full-screen wall when the
 * installed version is refused, a body that renders each UpdateState, and a settings row for
 * manual checks with a one-line result. Each reads its state from PhoneViewModel; taps call back
 * into the model (download, downloadMandatory, permissionReturned, check, checkUpdate), which
 * changes that state and recomposes the UI. Store links try the Play Store app first and fall back
 * to the web listing.
 */
package app.momentum.spaces

import android.content.ActivityNotFoundException
import android.content.Context
import android.content.Intent
import android.net.Uri
import android.provider.Settings
import android.text.format.DateUtils
import androidx.activity.compose.rememberLauncherForActivityResult
import androidx.activity.result.contract.ActivityResultContracts
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.LinearProgressIndicator
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.ProvidableCompositionLocal
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.runtime.staticCompositionLocalOf
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.semantics.LiveRegionMode
import androidx.compose.ui.semantics.liveRegion
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.unit.dp
import app.momentum.account.PhoneRecord
import app.momentum.design.Momentum
import app.momentum.design.MomentumTokens
import app.momentum.design.RoleIcon
import app.momentum.design.tr
import kotlin.math.abs

/**
 * The whole-app wall shown when the gate refuses the version. The sign-out
 * escape stays available.
 */
@Composable
private fun RequiredUpdate(model: PhoneViewModel, onSignOut: (() -> Unit)?, intallPermission: () -> Boolean) {
    // The click lambdas below use this context for the package name and for starting activities.
    val context = LocalContext.current
    // The mandatoryManaged flag picks between the managed-device message and a version line built
    // from installedLabel and requiredMinimum. Each button appears only when its source is
    // non-null: the store button needs mandatoryStoreUri, the download button needs
    // mandatoryDirect, and sign-out needs onSignOut. The store launch builds its URI from the
    // app's own package name.
    ProductState(
        title = if (model.mandatoryManaged) tr("This device needs a managed software update.") else tr("This version of Momentum is no longer supported."),
        body = if (model.mandatoryManaged) model.mandatoryMessage else tr("You're on %1\$s; %2\$s or newer is required.", model.installedLabel, model.requiredMinimum),
        primary = model.mandatoryStoreUri != null,
        primaryText = tr("Open in Google Play"),
        onPrimary = {
            val packageName = context.packageName
            try {
                // setPackage limits the intent to the Play Store app, so a missing Play Store
                // throws ActivityNotFoundException instead of opening a chooser.
                // FLAG_ACTIVITY_NEW_TASK lets the launch work when the context is not an Activity.
                context.startActivity(
                    Intent(Intent.ACTION_VIEW, Uri.parse("market://details?id=$packageName"))
                        .setPackage("com.android.vending")
                        .addFlags(Intent.FLAG_ACTIVITY_NEW_TASK),
                )
            } catch (e: ActivityNotFoundException) {
                // runCatching swallows any failure of the web fallback, so on a device with no
                // handler the tap does nothing visible.
                runCatching {
                    context.startActivity(
                        Intent(Intent.ACTION_VIEW, Uri.parse("https://play.google.com/store/apps/details?id=$packageName"))
                            .addFlags(Intent.FLAG_ACTIVITY_NEW_TASK),
                    )
                }
            }
        },
        tertiary = model.mandatoryDirect != null,
        tertiaryText = tr("Download new update"),
        onTertiary = { model.downloadMandatory(context) { intallPermission() } },
        secondary = onSignOut != null,
        secondaryText = tr("Sign out"),
        onSecondary = onSignOut,
    )
}

/** "Update available" body: notes first, then size. */
@Composable
private fun UpdateBody(model: PhoneViewModel, permissionGranted: () -> Boolean, optional: Boolean) {
    val tokens = Momentum.tokens
    val context = LocalContext.current
    // The state is read once into a local, so the smart casts in the branches and the trailing
    // button check all see the same snapshot.
    val update = model.update
    when (update) {
        is UpdateState.Checking -> Text(tr("Checking for updates…"), color = tokens.textTertiary)
        UpdateState.FromStore -> {
            Text(tr("Google Play keeps this device updated."), color = tokens.textSecondary)
            TextButton(
                onClick = {
                    val packageName = context.packageName
                    try {
                        // Same two-step launch as the required-update wall: the Play Store app
                        // first, then the web listing.
                        context.startActivity(
                            Intent(Intent.ACTION_VIEW, Uri.parse("market://details?id=$packageName"))
                                .setPackage("com.android.vending")
                                .addFlags(Intent.FLAG_ACTIVITY_NEW_TASK),
                        )
                    } catch (e: ActivityNotFoundException) {
                        // No Play Store app: fall back to the web listing.
                        runCatching {
                            context.startActivity(
                                Intent(Intent.ACTION_VIEW, Uri.parse("https://play.google.com/store/apps/details?id=$packageName"))
                                    .addFlags(Intent.FLAG_ACTIVITY_NEW_TASK),
                            )
                        }
                    }
                },
            ) { Text(tr("Open in Google Play"), color = tokens.selected) }
        }
        is UpdateState.Available -> {
            Text(tr("Version %1\$s is available. You're on %2\$s.", update.offer.version, model.installedVersion()), color = tokens.textSecondary)
            // The polite live region makes screen readers announce these notes when they change,
            // without interrupting speech.
            Text(
                update.offer.notesPreview(),
                color = tokens.textSecondary,
                modifier = Modifier.semantics { liveRegion = LiveRegionMode.Polite },
            )
            update.offer.warning?.let { Text(it, color = tokens.textSecondary, modifier = Modifier.semantics { liveRegion = LiveRegionMode.Polite }) }
            update.offer.sizeBytes?.let { Text(tr("Download size: %1\$s.", bytesLabel(it)), color = tokens.textTertiary) }
            // In optional mode the Download button is hidden, and only the text is shown.
            if (!optional) UiActionButton("Download", { model.download(context) }, modifier = Modifier.fillMaxWidth())
        }
        is UpdateState.Downloading -> {
            Text(tr("Downloading update…"), color = tokens.textSecondary)
            // Worked example: done 5,000,000 of 20,000,000 bytes gives 0.25. A total of 0 is
            // raised to 1, which avoids dividing by zero. The clamp keeps the bar full if done
            // ever exceeds the total.
            LinearProgressIndicator(
                progress = { (update.done.toFloat() / update.offer.bytes.coerceAtLeast(1L)).coerceIn(0f, 1f) },
                modifier = Modifier.fillMaxWidth(),
                color = tokens.selected,
                trackColor = tokens.controlSurface,
            )
            Text(tr("%1\$s of %2\$s", bytesLabel(update.done), bytesLabel(update.offer.bytes)), color = tokens.textTertiary)
        }
        UpdateState.NeedsSettings -> {
            Text(tr("Allow Momentum to install updates."), color = tokens.textSecondary)
            Text(
                tr("To update now, turn on \u201cPermit application installing\u201d for Momentum on the next screen. The update survives closing the app."),
                color = tokens.textSecondary,
                modifier = Modifier.semantics { liveRegion = LiveRegionMode.Polite },
            )
            // This flag is remembered only inside this branch. It is dropped when the state leaves
            // NeedsSettings, so the hint starts hidden on each return.
            var settingsUnavailable by remember { mutableStateOf(false) }
            UiActionButton(
                "Open settings",
                {
                    // If installs are already allowed, the model is told to resume at once.
                    // Otherwise permissionGranted() is called, and a false result is taken as the
                    // settings screen failing to open, which reveals the manual hint.
                    if (context.packageManager.canRequestPackageInstalls()) {
                        model.permissionReturned(context)
                    } else if (!permissionGranted()) {
                        // The settings screen could not be opened.
                        settingsUnavailable = true
                    }
                },
                modifier = Modifier.fillMaxWidth(),
            )
            if (settingsUnavailable) Text(tr("Open Settings and allow Momentum to install apps."), color = tokens.textTertiary)
        }
        is UpdateState.Installing -> Text(tr("Confirm the install on your device."), color = tokens.textSecondary)
        is UpdateState.Installed -> Text(tr("Install requested. You can open Momentum %1\$s once it finishes.", update.offer.version), color = tokens.textSecondary)
        is UpdateState.Failed -> {
            Text(update.reason, color = tokens.textSecondary, modifier = Modifier.semantics { liveRegion = LiveRegionMode.Polite })
            Text(
                tr("The Android installer did not finish or was cancelled. The update will resume here; check that the file is not incomplete."),
                color = tokens.textTertiary,
            )
        }
        // These states draw nothing here; only the trailing check button may appear.
        UpdateState.Idle, is UpdateState.UpToDate -> Unit
    }
    // A manual check is offered only in resting or finished states. It stays hidden while
    // checking, downloading, installing or waiting on settings, so it cannot restart a flow in
    // progress. Optional mode never shows it.
    if (!optional && (update is UpdateState.Failed || update is UpdateState.UpToDate || update is UpdateState.FromStore || update is UpdateState.Idle)) {
        UiActionButton("Check for update", { model.check() }, modifier = Modifier.fillMaxWidth())
    }
}

@Composable
fun UpdatesSection(vm: PhoneViewModel) {
    val tokens = Momentum.tokens
    Row(verticalAlignment = Alignment.CenterVertically) {
        Text(tr("New releases are signed by a Momentum-controlled key and verified with Android's package signing identity before install."), style = MaterialTheme.typography.bodySmall, color = tokens.muted, modifier = Modifier.weight(1f))
        Spacer(Modifier.width(8.dp))
        // The button stays disabled until vm.bound is true and while a check runs, which keeps
        // checks from overlapping; the loading flag shows progress on the button.
        AppButton(
            if (vm.updateChecking) tr("Checking…") else tr("Check for update now"),
            onClick = { vm.checkUpdate() }, loading = vm.updateChecking, enabled = vm.bound && !vm.updateChecking,
        )
    }
    // A null result yields no text, so no result line is drawn before the first check.
    updateResultText(vm.updateResult, tokens)?.let { text ->
        Text(
            text,
            modifier = Modifier.padding(top = 6.dp).semantics { liveRegion = LiveRegionMode.Polite },
            style = MaterialTheme.typography.labelMedium,
            color = if (vm.updateResult is UpdateResult.Available) tokens.accent else tokens.muted,
        )
    }
}

@Composable
private fun updateResultText(result: UpdateResult?, tokens: MomentumTokens): String? = when (result) {
    is UpdateResult.Available -> tr("Update available") + " · ${result.versionCode} · ${result.manifest.sha256.take(12)}"
    UpdateResult.Current -> tr("You are up to date.")
    // NeedsReauth asks the user to sign in again instead of reporting a generic failure.
    UpdateResult.NeedsReauth -> tr("Sign in again to check for updates.")
    UpdateResult.Failed -> tr("Update check failed.")
    null -> null
}
