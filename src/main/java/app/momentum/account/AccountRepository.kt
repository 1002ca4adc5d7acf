package app.momentum.account

import android.os.Build
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import org.json.JSONException
import org.json.JSONObject

/**
 * Owns the sign-in session: the opaque token, its status, and the
 * native account surface.
 *
 * The token is stored through [SessionVault] and otherwise kept in
 * memory. Every session check reads `/api/me`: a success means signed
 * in, a 401 means signed out, and anything else means "unknown".
 */
class AccountRepository(
    private val core: CoreClient,
    private val vault: SessionVault,
) {
    /**
     * The live session token, or null when signed out. In-memory only;
     * set at each sign-in and cleared whenever the vault is cleared.
     */
    var token: String? = null
        private set

    private val _state = MutableStateFlow<SessionState>(SessionState.Starting)
    val state: StateFlow<SessionState> = _state.asStateFlow()

    /** Validate any stored token against the server. */
    suspend fun start() {
        val stored = vault.read()
        if (stored == null) {
            // With no stored token there is nothing to validate, so this goes straight to the
            // service check without passing through Starting.
            checkService(notice = null)
            return
        }
        _state.value = SessionState.Starting
        try {
            val me = core.get("/api/me", token = stored)
            val account = Account.from(me)
            // `token` is set only after the reply parses. On any failure it stays null while the
            // vault may still hold the stored token.
            token = stored
            _state.value = SessionState.SignedIn(account)
        } catch (e: CoreError) {
            if (e.unauthorized) {
                // Definitive sign-out (401) — drop the dead token, sign in again.
                vault.clear()
                token = null
                checkService(notice = "You were signed out. Sign in again to continue.")
            } else {
                // Network drop or 5xx is NOT a sign-out: keep the vaulted
                // token and show a retryable "can't reach" screen.
                _state.value = SessionState.Unreachable(e.message ?: "Can't reach Momentum right now.")
            }
        }
        // A reply that can't be parsed maps to the same retryable screen,
        // and the vaulted token is kept.
        catch (e: RuntimeException) {
            _state.value = SessionState.Unreachable("Momentum sent an unexpected reply. Your sign-in is kept; try again shortly.")
        } catch (e: JSONException) {
            _state.value = SessionState.Unreachable("Momentum sent an unexpected reply. Your sign-in is kept; try again shortly.")
        }
    }

    /**
     * Run after any API call that may have just discovered the session
     * is gone. If the session was live, clear the vault and return to the
     * sign-in screen with a specific notice. No-op when already signed out.
     */
    suspend fun sessionEnded() {
        // Cleanup runs if either a token is held or the state is SignedIn. After the first call
        // both are cleared, so repeated calls do nothing.
        if (token == null && _state.value !is SessionState.SignedIn) return
        vault.clear()
        token = null
        AccountSignals.clear()
        checkService(notice = "Your session ended. Sign in again to continue.")
    }

    /**
     * Load the vaulted token and sign it out, on the server and locally.
     */
    suspend fun forgetSavedSession() {
        // This puts the vaulted token in memory so `signOut` can end it on the server. An empty
        // vault leaves it null, and the server call is skipped.
        token = vault.read()
        signOut()
    }

    /**
     * Ask the service what it supports, then pick the sign-in screen.
     * A failure says why. The notice is carried into the sign-in state.
     */
    suspend fun checkService(notice: String? = null) {
        // SignedOut is published with `modern = null` before the health check, so the screen
        // leaves the previous state at once. Null means the check hasn't answered yet.
        _state.value = SessionState.SignedOut(modern = null, unavailableReason = null, notice = notice)
        val state: SessionState = try {
            val modern = SignInSupport.from(core.get("/api/health")).modern
            if (modern) {
                SessionState.SignedOut(modern = true, unavailableReason = null, notice = notice)
            } else {
                // This server has no native Momentum ID sign-in.
                SessionState.SignedOut(
                    modern = false,
                    unavailableReason = "Momentum ID sign-in isn't available on this server yet.",
                    notice = notice,
                )
            }
        } catch (e: CoreError) {
            SessionState.SignedOut(modern = false, unavailableReason = e.message, notice = notice)
        }
        _state.value = state
    }

    /**
     * Sign in with a Momentum ID. Field validation runs first through
     * the one shared [MomentumIdRules], then the v2 login verb. Returns
     * null on success or a plain message the form can show.
     */
    suspend fun signIn(identifier: String, password: String): String? {
        // Validation failures return before any network call.
        MomentumIdRules.problem(identifier, password)?.let { return it }
        val me = try {
            val body = JSONObject()
                .put("identifier", MomentumIdRules.canonical(identifier))
                .put("password", password)
                .put("interface", core.appInterface)
                .put("device", deviceLabel())
            core.post("/api/v2/auth/login", body)
        } catch (e: CoreError) {
            return when {
                e.unauthorized ->
                    "That Momentum ID and password don't match. Check both and try again."
                e.status == 429 ->
                    "Too many sign-in attempts. Wait up to 15 minutes, then try again."
                else -> e.message
            }
        } catch (e: RuntimeException) {
            // A malformed OK reply must not crash the sign-in form (see start()).
            return "The server sent an unexpected response."
        }
        return try {
            finish(me)
            null
        } catch (e: CoreError) {
            when {
                e.unauthorized ->
                    "That Momentum ID and password don't match. Check both and try again."
                e.status == 429 ->
                    "Too many sign-in attempts. Wait up to 15 minutes, then try again."
                else -> e.message
            }
        } catch (e: RuntimeException) {
            // finish() parses the reply too; a malformed OK must not crash.
            "The server sent an unexpected response."
        } catch (e: JSONException) {
            "The server sent an unexpected response."
        }
    }

    /** Activate a Momentum ID with its code, then sign in with it. */
    suspend fun activate(identifier: String, code: String, password: String): Activated {
        // This call has the client as receiver, so it resolves to the `CoreClient.activate`
        // extension (Onboarding.kt), not to this method. Unlike `signIn`, nothing here is caught, so
        // failures reach the caller.
        val (me, activated) = core.activate(identifier, code, password, deviceLabel())
        finish(me)
        return activated
    }

    /**
     * This phone's remembered fingerprint sign-in, or null when it was
     * never set up here.
     */
    val device get() = vault.device()

    /** Persist a freshly enrolled device. */
    fun saveDevice(record: DeviceRecord) = vault.saveDevice(record)

    /** Drop the local fingerprint sign-in. */
    fun forgetDevice() = vault.forgetDevice()

    /** The origin tag kept in the vault. */
    val originTag get() = vault.originTag

    /**
     * Sign in with this phone's remembered key: a single-use challenge,
     * signed by [sign], exchanged for a session — no password.
     */
    suspend fun signInWithDevice(
        record: DeviceRecord,
        sign: suspend (String) -> ByteArray?,
    ): DeviceSignIn {
        return try {
            val challenge = core.post(
                "/api/v2/auth/device/challenge",
                JSONObject().put("deviceId", record.deviceId),
            )
            val challengeId = challenge.getString("challengeId")
            val text = KeysStayHome.deviceLoginText(
                challengeId, challenge.getString("challenge"), record.deviceId,
            )
            // A null signature means signing was cancelled. No login request is sent, and the key
            // is kept.
            val signature = sign(text) ?: return DeviceSignIn.Cancelled
            val body = JSONObject()
                .put("deviceId", record.deviceId)
                .put("challengeId", challengeId)
                .put("signature", KeysStayHome.b64url(signature))
                .put("interface", core.appInterface)
                .put("device", deviceLabel())
            val me = core.post("/api/v2/auth/device/login", body)
            finish(me)
            DeviceSignIn.Done
        } catch (_: DeviceKeyGone) {
            // The key is gone; stop failing per attempt.
            vault.forgetDevice()
            DeviceSignIn.KeyGone
        } catch (e: CoreError) {
            // Branch order matters. A 429 keeps the key even when another branch would match, and
            // the "device" message test must run before the plain 401 branch.
            when {
                // Rate limited: keep the key, say when to retry.
                e.status == 429 ->
                    DeviceSignIn.Failed("Too many sign-in attempts. Wait a few minutes, then try again.")
                // The server no longer knows the device: drop the key.
                e.status == 404 || e.status == 410 -> {
                    vault.forgetDevice()
                    DeviceSignIn.Removed
                }
                // Only a DEVICE rejection may drop the key; other 401s
                // keep it so the attempt stays retryable.
                e.unauthorized && e.message?.contains("device", ignoreCase = true) == true -> {
                    vault.forgetDevice()
                    DeviceSignIn.Removed
                }
                // Keep the key: a transient failure.
                e.unauthorized ->
                    DeviceSignIn.Failed("Fingerprint sign-in didn't work this time. Try again, or use your password.")
                else -> DeviceSignIn.Failed(e.message ?: "Sign-in failed.")
            }
        } catch (e: IllegalStateException) {
            // Signing failed — a transient condition; the key is kept.
            DeviceSignIn.Failed(e.message ?: "Fingerprint sign-in isn't available right now. Use your password.")
        } catch (e: RuntimeException) {
            // `IllegalStateException` is a `RuntimeException`, so its catch must stay ahead of
            // this one, or signing failures would show this generic message.
            DeviceSignIn.Failed("The server sent an unexpected response.")
        } catch (e: JSONException) {
            DeviceSignIn.Failed("The server sent an unexpected response.")
        }
    }

    /**
     * Persist a `/api/me`-shaped success and move to the home state.
     * A successful sign-in also re-syncs a remembered device's active id
     * when it belongs to the same user.
     */
    private fun finish(me: JSONObject): Account {
        // The token and account are both parsed before anything is written. A reply missing either
        // throws here and leaves the vault and the in-memory token untouched.
        val token = me.getString("token")
        val account = Account.from(me)
        vault.write(token)
        this.token = token
        AccountSignals.clear()
        // The device record's active id is resynced only when it belongs to the account that just
        // signed in.
        vault.device()?.let { stored ->
            if (stored.userId == account.userId && stored.activeId != account.activeId) {
                vault.saveDevice(stored.copy(activeId = account.activeId))
            }
        }
        // State moves to SignedIn last, so observers only see it once the vault and `token`
        // already hold the new session.
        _state.value = SessionState.SignedIn(account)
        return account
    }

    /**
     * `trim` drops the joining space when one of the two fields is empty.
     */
    private fun deviceLabel(): String =
        listOf(Build.MANUFACTURER, Build.MODEL).joinToString(" ").trim()

    /**
     * End the session on the server (best-effort) and forget it locally.
     * The local forget always happens — a server logout can fail across
     * a dropped network, and the user pressing "Sign out" must always
     * land on the sign-in screen.
     */
    suspend fun signOut(after: String? = null) {
        var notice: String? = null
        // The token is captured first because it is cleared below regardless of how the server
        // call ends.
        val stored = token
        if (stored != null) {
            try {
                core.post("/api/logout", JSONObject(), token = stored)
            } catch (e: Throwable) {
                // A 401 on logout means the server session is already gone, so no notice is shown
                // for it.
                if (!(e is CoreError && e.unauthorized)) {
                    notice = "Signed out on this phone. Momentum couldn't be reached, so the server session will expire on its own."
                }
            }
        }
        vault.clear()
        token = null
        AccountSignals.clear()
        // An explicit `after` wins over the unreachable notice, which wins over the default.
        checkService(notice = after ?: notice ?: "You're signed out.")
    }

}
