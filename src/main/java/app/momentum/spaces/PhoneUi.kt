package app.momentum.spaces

import android.content.ActivityNotFoundException
import android.content.Context
import android.content.Intent
import android.net.Uri
import android.provider.Settings
import android.text.format.DateUtils
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.ProvidableCompositionLocal
import androidx.compose.runtime.remember
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.staticCompositionLocalOf
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.semantics.LiveRegionMode
import androidx.compose.ui.semantics.liveRegion
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.unit.dp
import app.momentum.account.PhoneRecord
import app.momentum.design.Momentum
import app.momentum.design.MomentumTokens
import app.momentum.design.tr
import kotlin.math.abs

/**
 * Reading this without an enclosing provider throws.
 */
val LocalPhone: ProvidableCompositionLocal<PhoneViewModel> = staticCompositionLocalOf<PhoneViewModel> { error("No PhoneViewModel provided") }

/**
 * Zero or negative means no timestamp. Within 60 s either side reads "just now", which also
 * absorbs small clock skew; beyond that, the relative span is rounded to minutes.
 */
private fun seen(at: Long): String = if (at <= 0) tr("never")
    else if (abs(System.currentTimeMillis() - at) < 60_000) tr("just now")
    else android.text.format.DateUtils.getRelativeTimeSpanString(at, System.currentTimeMillis(), DateUtils.MINUTE_IN_MILLIS).toString()

private fun editionName(edition: String): String = if (edition == "next") "Spaces Next" else "Spaces"

private fun openInstallPermission(context: Context, launch: (Intent) -> Unit): Boolean {
    val packageUri = Uri.parse("package:${context.packageName}")
    val targets = listOf(
        Intent("android.settings.MANAGE_UNKNOWN_APP_SOURCES", packageUri),
        Intent(Settings.ACTION_APPLICATION_DETAILS_SETTINGS, packageUri),
    )
    // any() stops at the first screen that launches, so app details opens only when the
    // unknown-sources screen has no handler. Returns false only when neither exists; other
    // exceptions from launch propagate.
    return targets.any { target ->
        try {
            launch(target)
            true
        } catch (_: ActivityNotFoundException) {
            false
        }
    }
}

@Composable
fun YourDevicesSection(vm: PhoneViewModel) {
    val tokens = Momentum.tokens
    val confirmRemove = remember { mutableStateOf<PhoneRecord?>(null) }

    // Keyed on bound, so the list is reloaded and any stale message cleared each time the binding
    // changes.
    LaunchedEffect(vm.bound) {
        vm.setMessage(null)
        vm.refreshDevices()
    }

    Column(verticalArrangement = Arrangement.spacedBy(16.dp), horizontalAlignment = Alignment.Start) {
        Text(
            tr("Phones with Spaces where you're signed in. Each copy of the app has its own Momentum device ID; Momentum never reads your phone's IMEI, serial number or advertising ID."),
            style = MaterialTheme.typography.bodyMedium,
            color = tokens.muted,
        )

        vm.message?.let {
            Text(
                it,
                modifier = Modifier.semantics { liveRegion = LiveRegionMode.Polite },
                style = MaterialTheme.typography.bodyMedium,
                color = tokens.text,
            )
        }

        when {
            // Error is checked before loading, so a failed first fetch shows the error instead of
            // a spinner that never ends.
            vm.devices == null && vm.devicesError != null -> Group { devicesErrorContent(vm, tokens) }
            vm.devices == null -> Group { devicesLoadingContent(tokens) }
            // Earlier branches already handled a null list, so the !! here cannot meet null.
            vm.devices!!.isEmpty() -> Group { devicesEmptyContent(tokens) }
            else -> Group { devicesListContent(vm.devices!!, confirmRemove) }
        }

        Text(
            tr("Don't recognise a phone? Remove it, then change your password on the Momentum ID website. Fingerprint sign-in keys and website passkeys are in Settings › Security."),
            style = MaterialTheme.typography.bodySmall,
            color = tokens.muted,
        )
    }

    // The dialog shows while a record is pending removal; dismissing it clears the pending record.
    confirmRemove.value?.let { rec ->
        RemovePhone(vm, rec) { confirmRemove.value = null }
    }
}

@Composable
fun UpdatesSection(vm: PhoneViewModel) {
    val tokens = Momentum.tokens
    Row(verticalAlignment = Alignment.CenterVertically) {
        Text(tr("New releases are signed by a Momentum-controlled key and verified with Android's package signing identity before install."), style = MaterialTheme.typography.bodySmall, color = tokens.muted, modifier = Modifier.weight(1f))
        Spacer(Modifier.width(8.dp))
        // Disabled while a check runs or when unbound, so checks never overlap.
        AppButton(
            if (vm.updateChecking) tr("Checking…") else tr("Check for update now"),
            onClick = { vm.checkUpdate() }, loading = vm.updateChecking, enabled = vm.bound && !vm.updateChecking,
        )
    }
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
    UpdateResult.NeedsReauth -> tr("Sign in again to check for updates.")
    UpdateResult.Failed -> tr("Update check failed.")
    null -> null
}
