package app.momentum.spaces

import android.app.Application
import android.content.Context

import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue
import androidx.lifecycle.AndroidViewModel
import androidx.lifecycle.viewModelScope

import app.momentum.account.AccountRepository
import app.momentum.account.CoreClient
import app.momentum.account.CoreError
import app.momentum.account.DeviceRecord
import app.momentum.account.DeviceSignIn
import app.momentum.account.SessionState
import app.momentum.account.SessionVault
import app.momentum.account.cancelDeletion
import app.momentum.design.tr

import kotlinx.coroutines.Job
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.launch

/**
 * Thin android wrapper over [AccountRepository]: it forwards requests
 * and shows the UI-facing error strings. The user-facing text here
 * routes through the design library's translation seam.
 */
class AccountViewModel(app: Application) : AndroidViewModel(app) {
    val core = CoreClient(BuildConfig.CORE_ORIGIN)
    val repository = AccountRepository(core, SessionVault(app, BuildConfig.CORE_ORIGIN))
    val state: StateFlow<SessionState> = repository.state

    var signingIn by mutableStateOf(false)
        private set
    var error by mutableStateOf<String?>(null)
        private set

    init {
        viewModelScope.launch { repository.start() }
    }

    fun signIn(identifier: String, password: String, onDone: (Boolean) -> Unit) {
        // Ignores repeat taps while a sign-in is running, because the flag is set before the
        // coroutine starts.
        if (signingIn) return
        signingIn = true
        error = null
        viewModelScope.launch {
            val failure = repository.signIn(identifier, password)
            // A null failure also clears any earlier error, so a success leaves no stale message.
            error = failure
            signingIn = false
            // Called only after both state fields are updated, so the callback sees the finished
            // state.
            onDone(failure == null)
        }
    }

    /** This phone's device record, offered only while its key is still usable. */
    fun device(): DeviceRecord? =
        repository.device?.takeIf { DeviceKey.exists(it.keyAlias) }

    /**
     * One-tap sign-in: a biometric prompt signs the server's challenge
     * with this phone's device key, and the outcome is shown as an error
     * message where needed.
     */
    fun signInWithFingerprint(context: Context) {
        // The same guard that password sign-in uses, so the two kinds of sign-in never overlap.
        if (signingIn) return
        // Null when no device record exists or its key alias is no longer in DeviceKey.
        val device = device()
        if (device == null) {
            error = tr("Fingerprint sign-in isn't set up on this phone. Use your password.")
            return
        }
        signingIn = true
        error = null
        viewModelScope.launch {
            val outcome =
                repository.signInWithDevice(
                    device,
                    sign = { challenge ->
                        DeviceKey.sign(
                            context, device.keyAlias, challenge,
                            title = tr("Sign in to Spaces"),
                            subtitle = tr("Momentum ID {0}", device.activeId),
                        )
                    },
                )
            // Cleared before the outcome is handled, so every branch below ends with the flag off.
            signingIn = false
            when (outcome) {
                // A dismissed prompt is not treated as an error, so no message is shown.
                DeviceSignIn.Done, DeviceSignIn.Cancelled -> error = null
                DeviceSignIn.KeyGone -> {
                    // Remember to offer fingerprint sign-in again for this user.
                    SecurityViewModel.rememberOffer(
                        getApplication(), device.userId,
                    )
                    error = tr(
                        "This phone's fingerprints or face changed, so fingerprint sign-in was turned off. Sign in with your password, and you can turn it on again."
                    )
                }
                DeviceSignIn.Removed ->
                    error = tr(
                        "This phone isn't one of your devices any more. Sign in with your password."
                    )
                is DeviceSignIn.Failed -> error = tr(outcome.message)
            }
        }
    }

    fun retryService() = viewModelScope.launch { repository.checkService() }
    fun retrySession() = viewModelScope.launch { repository.start() }
    fun forgetSavedSession() = viewModelScope.launch { repository.forgetSavedSession() }
    fun signOut(after: String? = null) =
        viewModelScope.launch { repository.signOut(after) }

    // ---- cancelling a pending deletion ----

    var cancelling by mutableStateOf(false)
        private set

    /**
     * Cancel a scheduled deletion using the account's Momentum ID and
     * password. Succeeding lifts the deletion; the caller should then
     * offer to sign in again. Failures (wrong password, the grace period
     * already over) come back as the translated message to show.
     */
    fun cancelDeletion(
        identifier: String,
        password: String,
        done: (restored: Boolean, message: String?) -> Unit,
    ) {
        if (cancelling) return
        cancelling = true
        error = null
        viewModelScope.launch {
            var restored = false
            val message = try {
                core.cancelDeletion(identifier, password)
                // Set only when cancelDeletion returns without throwing.
                restored = true
                tr(
                    "Deletion cancelled. Your account is being" +
                        " restored; sign in again in a minute."
                )
            } catch (e: CoreError) {
                // Order matters: unauthorized is checked before the status codes, so a bad login
                // always gets the credentials message.
                when {
                    e.unauthorized ->
                        tr(
                            "That Momentum ID and password don't" +
                                " match. Check both and try again."
                        )
                    // Both statuses get the same message: not pending deletion, or the grace
                    // period is over.
                    e.status == 403 || e.status == 409 ->
                        tr(
                            "This account isn't waiting to be" +
                                " deleted, or its grace period has ended."
                        )
                    e.status == 429 ->
                        tr(
                            "Too many tries. Wait up to 15 minutes," +
                                " then try again."
                        )
                    else -> tr(e.message ?: "Something went wrong. Try again.")
                }
            }
            // Reset before done runs, so the caller can retry straight from the callback.
            cancelling = false
            done(restored, message)
        }
    }

    fun clearError() {
        error = null
    }
}
