package app.momentum.spaces

import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.interaction.MutableInteractionSource
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.safeDrawingPadding
import androidx.compose.material3.Button
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalUriHandler
import androidx.compose.ui.unit.dp
import androidx.lifecycle.Lifecycle
import androidx.lifecycle.compose.LocalLifecycleOwner
import androidx.lifecycle.repeatOnLifecycle
import app.momentum.account.AccountRightsClient
import app.momentum.account.AccountSignals
import app.momentum.account.CoreError
import app.momentum.design.Momentum
import app.momentum.design.readableWidth
import app.momentum.design.tr
import kotlin.jvm.internal.Ref
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

/**
 * Covers the shell while the account must reset its password (the server refused with
 * password_reset_required). The reset happens on the Momentum ID website; coming back to the app,
 * or "I've reset it", asks Core again and lifts the screen once the account answers.
 */
@Composable
fun PasswordResetScreen(social: SocialViewModel, onSignOut: (String?) -> Unit) {
    val t = Momentum.tokens
    val uri = LocalUriHandler.current
    val scope = rememberCoroutineScope()
    val checking = remember { mutableStateOf(false) }
    val still = remember { mutableStateOf(false) }
    val first = remember { Ref.BooleanRef().apply { element = true } }
    val client = remember(social, social.coreReady) {
        if (social.coreReady) AccountRightsClient(social.core) { social.token } else null
    }
    val signOut: (String) -> Unit = { onSignOut(it) }

    // Each return to the app (after the website) checks again; the first start does not.
    val lifecycle = LocalLifecycleOwner.current.lifecycle
    LaunchedEffect(client) {
        val c = client ?: return@LaunchedEffect
        lifecycle.repeatOnLifecycle(Lifecycle.State.RESUMED) {
            passwordResetCheckDelay(scope, first, checking, still, c, signOut)
        }
    }

    Box(
        Modifier
            .fillMaxSize()
            .background(t.bg)
            // Taps stop here, so the shell underneath can't be used.
            .clickable(remember { MutableInteractionSource() }, null) {}
            .safeDrawingPadding()
            .padding(24.dp),
        contentAlignment = Alignment.Center,
    ) {
        Column(Modifier.readableWidth().fillMaxWidth(), verticalArrangement = Arrangement.spacedBy(12.dp)) {
            Text(tr("Reset your password"), style = MaterialTheme.typography.headlineSmall, color = t.text)
            Text(
                tr("Momentum needs you to choose a new password before you carry on. Reset it on the Momentum ID website, then come back here."),
                style = MaterialTheme.typography.bodyMedium,
                color = t.muted,
            )
            Button(
                onClick = { uri.openUri(BuildConfig.ID_ACCOUNT_URL) },
                modifier = Modifier.fillMaxWidth().heightIn(min = 48.dp),
            ) { Text(tr("Reset on the website")) }
            OutlinedButton(
                onClick = { client?.let { checkPasswordReset(scope, checking, still, it, signOut, false) } },
                enabled = client != null && !checking.value,
                modifier = Modifier.fillMaxWidth().heightIn(min = 48.dp),
            ) {
                if (checking.value) CircularProgressIndicator(color = t.action, modifier = Modifier.padding(2.dp))
                else Text(tr("I've reset it"))
            }
            if (still.value) {
                Text(tr("Your password still needs to be reset."), color = t.error, style = MaterialTheme.typography.bodySmall)
            }
            TextButton(onClick = { onSignOut(null) }, modifier = Modifier.heightIn(min = 48.dp)) {
                Text(tr("Sign out"), color = t.muted)
            }
        }
    }
}

/**
 * Asks Core for the account: an answer means the password was reset, so the reset signal is
 * lifted; a password_reset_required refusal means it still has to be, shown as [still] unless
 * [quiet]; an ended session signs out.
 */
internal fun checkPasswordReset(
    scope: CoroutineScope,
    checking: MutableState<Boolean>,
    still: MutableState<Boolean>,
    client: AccountRightsClient,
    onSignOut: (String) -> Unit,
    quiet: Boolean,
) {
    if (checking.value) return
    checking.value = true
    scope.launch {
        try {
            client.info()
            still.value = false
            AccountSignals.resetRequired.value = false
        } catch (e: CoreError) {
            if (e.code == "password_reset_required") {
                if (!quiet) still.value = true
            } else if (e.unauthorized) {
                onSignOut(e.message ?: tr("You're signed out."))
            }
        } catch (_: Exception) {
            // Offline or an odd answer: the screen stays, and the next check tries again.
        } finally {
            checking.value = false
        }
    }
}
