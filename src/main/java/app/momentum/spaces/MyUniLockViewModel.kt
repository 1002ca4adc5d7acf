package app.momentum.spaces

import android.app.Application
import android.content.Context
import android.os.SystemClock
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableLongStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue
import androidx.lifecycle.AndroidViewModel
import androidx.lifecycle.viewModelScope
import app.momentum.account.CoreError
import app.momentum.design.tr
import kotlinx.coroutines.Job
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch

/**
 * The My Uni app lock. Holds the PIN pad state and re-seals My Uni after the app was in the
 * background, or the user was away from My Uni, for longer than the grace period.
 */
class MyUniLockViewModel(app: Application) : AndroidViewModel(app) {
    private lateinit var store: MyUniLockStore
    private var userId: String? = null

    var on by mutableStateOf(false)
        private set
    var fingerprint by mutableStateOf(false)
        internal set
    var length by mutableStateOf(0)
        private set
    var unlocked by mutableStateOf(false)
        internal set
    var typed by mutableStateOf("")
        private set
    var error by mutableStateOf<String?>(null)
    /** Millis left of the enforced wait. */
    var waitLeft by mutableLongStateOf(0L)
        private set
    var needsPassword by mutableStateOf(false)
        internal set
    var choosingNewPin by mutableStateOf(false)
        internal set
    var busy by mutableStateOf(false)
        internal set
    var message by mutableStateOf<String?>(null)

    private var autoPrompted = false
    private var countdown: Job? = null
    private var backgroundAt: Long? = null
    private var leftAt: Long? = null

    val locked: Boolean get() = on && !unlocked

    /**
     * Load the lock for this account. Binding a different account starts sealed.
     */
    fun bind(userId: String) {
        // Rebinding the same account returns early so repeated calls don't re-seal an open lock.
        if (userId == this.userId) return
        this.userId = userId
        store = MyUniLockStore(getApplication(), userId)
        unlocked = false
        typed = ""
        error = null
        choosingNewPin = false
        leftAt = null
        backgroundAt = null
        autoPrompted = false
        reload()
    }

    private fun reload() {
        on = store.on
        fingerprint = store.fingerprint
        length = store.length
        needsPassword = on && (MyUniLockPolicy.needsPassword(store.failures) || store.broken)
        startCountdown()
    }

    /** Tick the visible countdown once a second while a cooldown is running. */
    private fun startCountdown() {
        // The old ticker is cancelled first so two loops never update waitLeft together.
        countdown?.cancel()
        // The remaining wait is recomputed from the store on each tick rather than counted down
        // locally, so it follows the stored deadline.
        waitLeft = MyUniLockPolicy.remaining(System.currentTimeMillis(), store.waitUntil, store.failures)
        if (waitLeft <= 0L) return
        countdown = viewModelScope.launch {
            while (waitLeft > 0L) {
                delay(1_000)
                waitLeft = MyUniLockPolicy.remaining(System.currentTimeMillis(), store.waitUntil, store.failures)
            }
        }
    }

    // ---- locking on background + hidden-window gaps -----------------------------------

    /**
     * Reset to the sealed state. A no-op while the lock is off.
     */
    private fun relock() {
        // A relock only resets the PIN pad. needsPassword and choosingNewPin are left as they are.
        if (!on) return
        unlocked = false
        typed = ""
        error = null
        autoPrompted = false
    }

    /** The app stopped: note when it went to the background. */
    fun appStopped() {
        // elapsedRealtime keeps counting while the device sleeps and is not affected by wall-clock
        // changes, so the gap cannot be shortened by changing the clock.
        backgroundAt = SystemClock.elapsedRealtime()
    }

    /**
     * The app started again. Re-seal if it was in the background longer than a minute.
     */
    fun appStarted() {
        if (MyUniLockPolicy.expired(backgroundAt, SystemClock.elapsedRealtime(), 60_000L)) relock()
        // The stamp is cleared so a later start without a matching stop is not measured from an
        // old time.
        backgroundAt = null
    }

    /**
     * Note when the user left My Uni.
     */
    fun leftMyUni() {
        leftAt = SystemClock.elapsedRealtime()
    }

    /**
     * The user came back. Re-seal if they were away longer than five minutes.
     */
    fun enteredMyUni() {
        if (MyUniLockPolicy.expired(leftAt, SystemClock.elapsedRealtime(), 300_000L)) relock()
        // The stamp is cleared so each visit is measured only from its own leave.
        leftAt = null
    }

    // ---- unlocking --------------------------------------------------------------------

    fun digit(d: Char) {
        // Input is ignored during a save, a cooldown or the password step. The cap of 8 matches
        // the longest PIN width.
        if (busy || waitLeft > 0 || needsPassword || typed.length >= 8) return
        typed += d
        error = null
        // Auto-submit once they've typed a full-width PIN. The check is local and fast.
        if (typed.length in 4..8 && typed.length == length) submit()
    }

    fun backspace() {
        if (typed.isNotEmpty()) typed = typed.dropLast(1)
    }

    /**
     * The field is cleared before checking, so a wrong guess always leaves an empty pad for the
     * next try.
     */
    private fun submit() {
        val guess = typed
        typed = ""
        if (store.matches(guess)) {
            store.clearFailures()
            unlocked = true
            error = null
            return
        }
        // Failures are stamped with wall-clock time because the store keeps the wait deadline as
        // an absolute time.
        val tries = store.recordFailure(System.currentTimeMillis())
        needsPassword = MyUniLockPolicy.needsPassword(tries)
        error = when {
            needsPassword -> tr("Too many wrong PINs. Confirm your Momentum password to set a new PIN.")
            MyUniLockPolicy.waitAfter(tries) > 0 -> tr("Wrong PIN. Try again when the timer ends.")
            else -> { val left = 5 - tries
                if (left == 1) tr("Wrong PIN. 1 try left before a wait.") else tr("Wrong PIN. {0} tries left before a wait.", left) }
        }
        startCountdown()
    }

    fun autoFingerprint(context: Context) {
        if (autoPrompted || !fingerprint || needsPassword || waitLeft > 0) return
        autoPrompted = true
        useFingerprint(context)
    }

    fun useFingerprint(context: Context) {
        if (busy || !fingerprint) return
        busy = true
        viewModelScope.launch {
            try {
                when (val result = MyUniFingerprint.check(context, store.fingerprintAlias, tr("Open My Uni"), tr("Touch the sensor, or use your My Uni PIN"))) {
                    MyUniFingerprint.Result.Ok -> {
                        // A signed keyguard unlock IS trusted — clear the count.
                        store.clearFailures()
                        // A fingerprint clears the failure count, but a broken store still forces
                        // the password step, so it does not unlock in that case.
                        needsPassword = store.broken
                        if (!needsPassword) { unlocked = true; error = null }
                        startCountdown()
                    }
                    // The PIN pad stays as it is, and autoPrompted remains set, so there is no
                    // second automatic prompt.
                    MyUniFingerprint.Result.UsePin -> {} // cancelled — leave the PIN pad under it
                    MyUniFingerprint.Result.Changed -> {
                        // Enrollment changed → the key is permanently invalidated. Stop
                        // prompting; the PIN still unlocks.
                        store.setFingerprint(false)
                        fingerprint = false
                        error = tr("Your phone's fingerprints or face changed, so fingerprint unlock is off. Use your PIN, then turn it on again in Settings › My Uni lock.")
                    }
                    is MyUniFingerprint.Result.Problem -> error = result.message
                }
            } finally { busy = false }
        }
    }

    // ---- password fallback ----------------------------------------------------------

    fun confirmPassword(password: String, proof: suspend (String) -> String, done: (String?) -> Unit) {
        if (busy) return
        busy = true
        viewModelScope.launch {
            try {
                proof(password)
                // The password proved identity; let the user choose a new PIN.
                choosingNewPin = true
                done(null)
            } catch (e: CoreError) {
                done(
                    when {
                        // A 401 counts as a wrong password only when its message mentions
                        // credentials. Any other 401 shows the server message.
                        e.status == 401 && (e.message ?: "").contains("credential", ignoreCase = true) ->
                            tr("That password isn't right.")
                        e.status == 429 -> tr("Too many password checks. Wait up to 15 minutes, then try again.")
                        else -> e.message ?: tr("Couldn't check your password. Try again.")
                    }
                )
            } catch (e: RuntimeException) {
                done(tr("Couldn't check your password. Try again."))
            } finally {
                busy = false
            }
        }
    }

    fun cancelNewPin() {
        choosingNewPin = false
    }

    fun saveNewPin(pin: String): String? {
        // Without a preceding password proof this returns null and saves nothing.
        if (!choosingNewPin) return null
        MyUniLockPolicy.pinProblem(pin)?.let { return tr(it) }
        if (!savePin(pin)) return tr("This phone couldn't save your PIN. Try again.")
        choosingNewPin = false
        needsPassword = false
        unlocked = true
        error = null
        return null
    }

    // ---- Settings ---------------------------------------------------------------------

    fun turnOn(pin: String): String? {
        MyUniLockPolicy.pinProblem(pin)?.let { return tr(it) }
        if (!savePin(pin)) return tr("This phone couldn't save your PIN. Try again.")
        unlocked = true
        message = tr("My Uni lock is on. My Uni asks for this PIN when you come back to it.")
        return null
    }

    /**
     * Verify the current PIN to let the user change it. A failure still counts, so
     * Settings can never be a way around the attempt limit.
     */
    fun checkCurrent(pin: String): String? {
        if (needsPassword) return tr("Too many wrong PINs. Open My Uni and confirm your Momentum password to set a new PIN.")
        if (waitLeft > 0) return tr("Too many wrong PINs. Try again in {0}.", MyUniLockPolicy.clock(waitLeft))
        // A correct PIN here also resets the failure count, the same as on the lock screen.
        if (store.matches(pin)) { store.clearFailures(); return null }
        val tries = store.recordFailure(System.currentTimeMillis())
        needsPassword = MyUniLockPolicy.needsPassword(tries)
        startCountdown()
        return tr("Wrong PIN.")
    }

    fun turnOff() {
        // Clearing the store, then reloading, turns on off, so locked reads false whatever
        // unlocked holds.
        store.clear()
        unlocked = false
        reload()
        message = tr("My Uni lock is off. My Uni opens without a PIN.")
    }

    fun changePin(pin: String): String? {
        MyUniLockPolicy.pinProblem(pin)?.let { return tr(it) }
        if (!savePin(pin)) return tr("This phone couldn't save your PIN. Try again.")
        message = tr("Your My Uni PIN is changed.")
        return null
    }

    fun setFingerprint(context: Context, want: Boolean) {
        if (busy || !on) return
        if (!want) {
            store.setFingerprint(false)
            fingerprint = false
            message = tr("Fingerprint unlock for My Uni is off.")
            return
        }
        val why = MyUniFingerprint.problem(context)
        if (why != null) { message = why; return }
        busy = true
        viewModelScope.launch {
            try {
                // Create the key, then prove a gesture with it before turning this on.
                val key = runCatching { MyUniFingerprint.create(store.fingerprintAlias) }
                if (key.isFailure) {
                    message = tr("This phone couldn't set up fingerprint unlock. Check that a fingerprint or face is added, then try again.")
                    return@launch
                }
                // Fingerprint unlock is turned on only after one successful gesture. A cancel or a
                // changed enrollment leaves it off without a message.
                when (val probe = MyUniFingerprint.check(context, store.fingerprintAlias, tr("Use fingerprint for My Uni"), tr("Touch the sensor to turn it on"))) {
                    MyUniFingerprint.Result.Ok -> { store.setFingerprint(true); fingerprint = true; message = tr("Fingerprint unlock for My Uni is on. Your PIN still works.") }
                    is MyUniFingerprint.Result.Problem -> { store.setFingerprint(false); message = probe.message }
                    else -> store.setFingerprint(false)
                }
            } finally { busy = false }
        }
    }

    private fun savePin(pin: String): Boolean {
        // Any exception from the store counts as a failed save. On success, reload makes on,
        // length and the password flag follow the stored PIN.
        val ok = runCatching { store.setPin(pin) }.isSuccess
        if (ok) reload()
        return ok
    }

    companion object {
        /**
         * Wipe a user's lock from disk.
         */
        fun forget(context: Context, userId: String) {
            MyUniLockStore(context, userId).clear()
        }
    }
}
