/*
 * Holds the Security screen's state for one bound account as Compose state: the server's security
 * overview, unseen new-device events, this phone's fingerprint sign-in record, and the flow for
 * approving a website sign-in. bind must run first; it stores the repository and account, builds a
 * fresh SecurityClient, resets per-account state and starts a quiet refresh. Server calls go
 * through that client, and replies from an older client are dropped. Shared preferences keep a
 * per-user "seen" timestamp and "offer again" flag across launches. The approval flow moves
 * approve through Enter, Choose and Finished, and null means the flow is closed.
 */
package app.momentum.spaces

import android.app.Application
import android.content.Context
import android.os.Build
import android.os.SystemClock
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue
import androidx.lifecycle.AndroidViewModel
import androidx.lifecycle.viewModelScope
import app.momentum.account.Account
import app.momentum.account.AccountRepository
import app.momentum.account.CoreClient
import app.momentum.account.CoreError
import app.momentum.account.DeviceKeyGone
import app.momentum.account.DeviceRecord
import app.momentum.account.KeysStayHome
import app.momentum.account.QrRequest
import app.momentum.account.SecurityClient
import app.momentum.account.SecurityEvent
import app.momentum.account.SecurityOverview
import app.momentum.design.tr
import kotlinx.coroutines.launch

class SecurityViewModel(app: Application) : AndroidViewModel(app) {
    /**
     * The same preferences file is opened by rememberOffer in the companion, so both read and
     * write the same per-user keys.
     */
    private val prefs = app.getSharedPreferences("momentum-security", Context.MODE_PRIVATE)

    lateinit var account: Account
        private set
    /**
     * These lateinit fields throw if read before bind; only refresh and deviceOn check bound
     * before touching them.
     */
    private lateinit var repo: AccountRepository
    private lateinit var client: SecurityClient

    var overview: SecurityOverview? by mutableStateOf(null)
        private set
    var loading by mutableStateOf(false)
        private set
    var error: String? by mutableStateOf(null)
        private set
    /**
     * Only changes to this counter matter, not its value; deviceOn reads it so that Compose
     * re-reads deviceOn after any change to the local device record.
     */
    var deviceVersion by mutableStateOf(0)
        private set
    var busy by mutableStateOf(false)
        private set
    /**
     * Publicly settable so the UI can clear a shown message.
     */
    var message: String? by mutableStateOf(null)
    /**
     * New-device events newer than the stored seen timestamp for this user.
     */
    var unseen: List<SecurityEvent> by mutableStateOf(emptyList())
        private set
    var offerAgain by mutableStateOf(false)
        private set
    /**
     * Null means the approval flow is not showing.
     */
    var approve: Approve? by mutableStateOf(null)
        private set
    var reviewing by mutableStateOf(false)
    var bound by mutableStateOf(false)
        private set

    fun bind(repository: AccountRepository, core: CoreClient, account: Account) {
        repo = repository
        this.account = account
        client = SecurityClient(core) { repository.token }
        // A refresh still loading for the previous client drops its reply, so it doesn't hold
        // back this bind's refresh.
        loading = false
        overview = null
        unseen = emptyList()
        approve = null
        reviewing = false
        // On the first bind, bound is still false here, so deviceOn reads false and the stored
        // flag alone decides.
        offerAgain = prefs.getBoolean(offerKey(account.userId), false) && !deviceOn
        // Bumped because the account changed, so anything showing deviceOn recomputes for the new
        // user.
        deviceVersion++
        bound = true
        // Quiet, so a failing first load doesn't show an error.
        refresh(true)
    }

    val deviceOn: Boolean
        get() {
            // Read so that state readers update when this phone's device record changes.
            deviceVersion
            // When unbound, repo is never touched, which avoids reading the lateinit field.
            val record = if (bound) repo.device else null
            // A record left by another user, or whose key alias no longer exists in the key store,
            // counts as off.
            return record != null && record.userId == account.userId && DeviceKey.exists(record.keyAlias)
        }

    val deviceId: String?
        get() = if (deviceOn) repo.device?.deviceId else null

    fun refresh(quiet: Boolean = false) {
        // Only one refresh runs at a time; a call made while one is loading is dropped, not
        // queued.
        if (!bound || loading) return
        loading = true
        if (!quiet) error = null
        // A bind makes a new client; a reply through an older one belongs to the previous bind
        // and is dropped.
        val asked = client
        viewModelScope.launch {
            try {
                val next = asked.overview()
                // Compared by reference: a client replaced by a later bind no longer matches, so
                // its reply is discarded.
                if (asked !== client) return@launch
                overview = next

                // If the server no longer lists this phone's device id for this user, it was
                // removed elsewhere, so the local key and record are dropped.
                val here = repo.device
                if (here != null && here.userId == account.userId &&
                    next.devices.none { it.id == here.deviceId }
                ) {
                    forgetHere()
                }

                val seenKey = seenKey(account.userId)
                // With no events, newest is 0.
                val newest = next.events.maxOfOrNull { it.at } ?: 0L
                // The baseline is written only once per user; later refreshes compare against it,
                // and markSeen moves it forward.
                if (!prefs.contains(seenKey)) {
                    // First look at this account's history: set the baseline
                    // and show nothing as unseen.
                    prefs.edit().putLong(seenKey, maxOf(newest, 1L)).apply()
                } else {
                    val seen = prefs.getLong(seenKey, 0L)
                    // Example: seen is 1000 and new-device events are at 900 and 1200; only the
                    // one at 1200 is unseen.
                    unseen = next.events.filter { it.newDevice && it.at > seen }
                }
                error = null
            } catch (e: CoreError) {
                if (asked !== client) return@launch
                // An unauthorized reply ends the session even on a quiet refresh; other errors
                // show only when not quiet.
                if (e.unauthorized) repo.sessionEnded()
                else if (!quiet) error = e.message
            } catch (_: RuntimeException) {
                if (!quiet && asked === client) error = tr("The server sent an unexpected response.")
            } finally {
                // Only the current client's refresh clears loading; bind already reset it for the
                // new client.
                if (asked === client) loading = false
            }
        }
    }

    fun markSeen() {
        // Returns without changing anything when there is no overview or it holds no events.
        val newest = overview?.events?.maxOfOrNull { it.at } ?: return
        // Taking the larger value keeps the stored baseline from ever moving backwards.
        prefs.edit().putLong(seenKey(account.userId), maxOf(newest, prefs.getLong(seenKey(account.userId), 0L))).apply()
        unseen = emptyList()
    }

    // Turns fingerprint sign-in on for this phone: make a device key and
    // register it. then runs once it's registered.
    fun turnOn(context: Context, name: String, then: (() -> Unit)? = null) {
        if (busy) return
        // A null result means the name can't be used.
        val clean = KeysStayHome.deviceName(name)
        if (clean == null) { message = tr("Give this phone a name you'll recognise."); return }
        // A non-null result from DeviceKey.problem is shown as the message and stops the turn-on.
        DeviceKey.problem(context)?.let { message = it; return }

        // busy blocks repeat taps until the finally block clears it.
        busy = true
        message = null
        viewModelScope.launch {
            // The key alias depends on both the origin tag and the user id.
            val alias = DeviceKey.alias(repo.originTag, account.userId)
            try {
                // Retire any stale key for this origin/user before replacing it.
                repo.device?.takeIf { it.keyAlias != alias }?.let { DeviceKey.delete(it.keyAlias) }
                val publicKey = DeviceKey.create(context, alias)
                // The device record is saved only after the server returns an id, so a failed
                // registration leaves no record behind.
                val deviceId = client.register(clean, publicKey)
                repo.saveDevice(DeviceRecord(deviceId, account.userId, account.activeId, alias))
                // They made the offered choice: make sure it can't come back.
                prefs.edit().remove(offerKey(account.userId)).apply()
                offerAgain = false
                deviceVersion++
                message = tr("Fingerprint sign-in is on for this phone.")
                // Runs before then, so the caller continues with the new device already listed and
                // nothing marked unseen.
                refreshAndMarkSeen()
                then?.invoke()
            } catch (e: CoreError) {
                DeviceKey.delete(alias)   // nothing half-registered survives
                if (e.unauthorized) repo.sessionEnded() else message = e.message
            } catch (_: Exception) {
                DeviceKey.delete(alias)
                message = tr("This phone couldn't make a sign-in key. Check that a screen lock and a fingerprint or face are set up, then try again.")
            } finally {
                busy = false
            }
        }
    }

    // Declines the offer for this account.
    fun notNow() {
        // Removing the key rather than storing false works because it is read with a default of
        // false.
        prefs.edit().remove(offerKey(account.userId)).apply()
        offerAgain = false
    }

    // Trades the account password for a proof token.
    suspend fun passwordProof(password: String): String = client.reauth(password)

    // done(null) on success; anything else is the message to show.
    fun remove(deviceId: String?, passkeyId: String?, password: String, done: (String?) -> Unit) {
        if (busy) return
        busy = true
        viewModelScope.launch {
            try {
                // The password is checked first, so a wrong one fails before anything is removed.
                val proof = client.reauth(password)
                // deviceId takes priority; with both ids null, only the password check runs.
                if (deviceId != null) client.removeDevice(deviceId, proof)
                else if (passkeyId != null) client.removePasskey(passkeyId, proof)
                // Decided before forgetHere clears the local record that it compares against.
                val wasHere = deviceId != null && deviceId == repo.device?.deviceId
                if (wasHere) forgetHere()
                // done(null) is called before the message is set and the list refreshes.
                done(null)
                if (wasHere) message = tr("This phone was removed. Fingerprint sign-in is off here.")
                // Quiet, and skipped if another refresh is already loading.
                refresh(quiet = true)
            } catch (e: CoreError) {
                when {
                    // A 401 whose message mentions "credential" is read as a wrong password; any
                    // other unauthorized reply ends the session after done(null).
                    e.status == 401 && (e.message ?: "").contains("credential", ignoreCase = true) ->
                        done(tr("That password isn't right."))
                    e.status == 429 ->
                        done(tr("Too many password checks. Wait up to 15 minutes, then try again."))
                    e.unauthorized -> { done(null); repo.sessionEnded() }
                    else -> done(e.message)
                }
            } catch (_: RuntimeException) {
                done(tr("The server sent an unexpected response."))
            } finally {
                busy = false
            }
        }
    }

    // Erases this origin's device key and the local pointer.
    private fun forgetHere() {
        // The alias is read from repo.device before the record is forgotten, so the key can still
        // be found and deleted.
        repo.device?.let { DeviceKey.delete(it.keyAlias) }
        repo.forgetDevice()
        deviceVersion++
    }

    // Right after turning fingerprint sign-in on: the new device is by
    // definition not unseen.
    private suspend fun refreshAndMarkSeen() {
        // Any failure is ignored, and the previous overview and unseen list stay as they were.
        val next = runCatching { client.overview() }.getOrNull() ?: return
        overview = next
        val seenKey = seenKey(account.userId)
        val newest = next.events.maxOfOrNull { it.at } ?: 0L
        // Like markSeen, the baseline only moves forward.
        prefs.edit().putLong(seenKey, maxOf(newest, prefs.getLong(seenKey, 0L))).apply()
        unseen = emptyList()
    }

    // ---- approving website sign-ins with this phone's fingerprint ----

    fun openApprove(code: String? = null) {
        message = null
        // null opens an empty form with no message; an empty code means a link without a code, so
        // the form explains that; a non-empty code is shown and looked up at once.
        approve = Approve.Enter(code?.let { KeysStayHome.display(it) } ?: "",
            tr("That link doesn't hold a Momentum sign-in code. Type the code shown on the website.").takeIf { code == "" })
        if (!code.isNullOrEmpty()) look(code)
    }

    fun typed(text: String) {
        (approve as? Approve.Enter)?.let { approve = it.copy(code = KeysStayHome.typing(text), message = null) }
    }

    // Checks the entered code and looks it up.
    fun look(input: String) {
        // KeysStayHome.code returns null for input that isn't a valid code.
        val code = KeysStayHome.code(input)
        if (code == null) {
            approve = Approve.Enter(KeysStayHome.typing(input),
                tr("A code has 8 letters and numbers, like K7M4-Q2PX."))
            return
        }
        approve = Approve.Enter(KeysStayHome.display(code), busy = true)   // the "Looking…" state
        viewModelScope.launch {
            approve = try {
                val request = client.look(code)
                // Example: expiresIn 120 at elapsedRealtime 50000 gives a deadline of 170000 ms;
                // elapsedRealtime keeps counting across changes to the wall clock.
                Approve.Choose(request, SystemClock.elapsedRealtime() + request.expiresIn * 1000L)
            } catch (e: CoreError) {
                // Returning null closes the approval flow once the session has ended.
                if (e.unauthorized) { repo.sessionEnded(); null }
                else Approve.Enter(KeysStayHome.display(code), when (e.status) {
                    404, 410 -> tr("That code isn't waiting any more. Codes last 2 minutes: get a new one on the website.")
                    429 -> tr("Too many tries. Wait a few minutes, then try again.")
                    // Status 0 shows the error's own message, even when it is null.
                    0 -> e.message
                    else -> e.message ?: tr("That code didn't work.")
                })
            } catch (_: RuntimeException) {
                Approve.Enter(KeysStayHome.display(code), tr("The server sent an unexpected response."))
            }
        }
    }

    // Signs the chosen number with this phone's key and approves the sign-in.
    fun choose(context: Context, choice: Int) {
        // Acts only on the number screen, and ignores taps while a signature or approval is in
        // progress.
        val current = approve as? Approve.Choose ?: return
        if (current.busy) return
        // Signing needs this phone's device record and key to be present for the current user.
        val device = repo.device?.takeIf { deviceOn } ?: run {
            approve = current.copy(message = tr("Turn on fingerprint sign-in on this phone first."))
            return
        }
        // The deadline is checked locally before the fingerprint prompt appears.
        if (SystemClock.elapsedRealtime() > current.deadline) { approve = expired(); return }
        approve = current.copy(busy = true, message = null)
        viewModelScope.launch {
            approve = try {
                val r = current.request
                // The signed text is built from the request id, product, code and the chosen
                // number.
                val claim = KeysStayHome.qrText(r.requestId, r.product, r.code, choice)
                val signature = DeviceKey.sign(
                    context, device.keyAlias, claim,
                    tr("Approve sign-in on {0}", r.siteName),
                    r.browser.ifBlank { tr("A web browser") },
                )
                if (signature == null) {
                    current.copy(busy = false)   // dismissed: stay on the number screen
                } else {
                    // The server receives the code, this device's id, the number and the
                    // signature.
                    client.approve(r.code, device.deviceId, choice, signature)
                    Approve.Finished(true, tr("You're signed in on {0}", r.siteName),
                        tr("The website will open in a moment. You can see and remove sign-ins in Settings › Security."))
                }
            } catch (e: DeviceKeyGone) {
                // The retired key and local record are dropped, and the offer flag is set so the
                // offer appears again.
                forgetHere()
                // Offer fingerprint sign-in again on this user's next visit.
                prefs.edit().putBoolean(offerKey(account.userId), true).apply()
                Approve.Finished(false, tr("Fingerprint sign-in was turned off"),
                    tr("This phone's fingerprints or face changed, so its sign-in key was retired. Turn fingerprint sign-in on again in Settings › Security, then try again."))
            } catch (e: CoreError) {
                if (e.unauthorized) {
                    // A 401 about the device key stays on this screen; any
                    // other 401 ends the session.
                    if ((e.message ?: "").contains("key", ignoreCase = true)) {
                        current.copy(busy = false, message = e.message)
                    } else {
                        repo.sessionEnded(); null
                    }
                } else when (e.status) {
                    // 404 and 410 mean the request is gone, shown as a timeout; 409 means the
                    // chosen number didn't match.
                    404, 410 -> expired()
                    409 -> Approve.Finished(false, tr("Sign-in refused"),
                        tr("That number didn't match the website, so the sign-in was refused. If you are signing in yourself, start again on the website."))
                    else -> current.copy(busy = false, message = e.message)
                }
            } catch (e: IllegalStateException) {
                // Signing failures show their message on the number screen.
                current.copy(busy = false, message = e.message)
            }
        }
    }

    // Refuses the pending sign-in.
    fun deny() {
        // Outside the number screen there is nothing to refuse, so the flow just closes.
        val current = approve as? Approve.Choose
        if (current == null) {
            approve = null
            return
        }
        approve = Approve.Finished(false, tr("Sign-in denied"),
            tr("Nobody was signed in. If you didn't start this, someone may have your code: you don't need to do anything else."))
        // The screen already shows the outcome; the server call's result and failures are ignored.
        viewModelScope.launch { runCatching { client.deny(current.request.code) } }
    }

    fun closeApprove() {
        // Closing from the number screen also refuses the request on the server; other states send
        // nothing.
        val current = approve as? Approve.Choose
        approve = null
        current?.let { c -> viewModelScope.launch { runCatching { client.deny(c.request.code) } } }
    }

    private fun expired() = Approve.Finished(false, tr("This sign-in timed out"),
        tr("Codes last 2 minutes. Start again on the website for a new code."))

    companion object {
        // The per-user key for the seen-event timestamp.
        private fun seenKey(userId: String) = "seen:$userId"

        // The per-user key for the flag that brings the fingerprint sign-in offer back.
        private fun offerKey(userId: String) = "offer-again:$userId"

        // Default name for this phone, from its model.
        fun suggestedName(): String =
            KeysStayHome.deviceName(Build.MODEL ?: "") ?: "Android phone"

        // Marks that the offer should be shown again for this account.
        fun rememberOffer(context: Context, userId: String) =
            context.getSharedPreferences("momentum-security", Context.MODE_PRIVATE)
                .edit().putBoolean(offerKey(userId), true).apply()
    }
}

/** Approving a website sign-in: typing the code, choosing the number the website shows, and the outcome. */
sealed interface Approve {
    /** [busy] while the code is being looked up; [message] explains a code that didn't work. */
    data class Enter(val code: String, val message: String? = null, val busy: Boolean = false) : Approve
    /** The request waits for a number until [deadline] (elapsedRealtime ms). */
    data class Choose(val request: QrRequest, val deadline: Long, val busy: Boolean = false, val message: String? = null) : Approve
    /**
     * ok tells whether the sign-in went through; title and body are the text shown.
     */
    data class Finished(val ok: Boolean, val title: String, val body: String) : Approve
}
