package app.momentum.spaces

import android.app.Application
import android.content.Context
import android.content.pm.PackageInstaller
import android.content.pm.PackageManager
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue
import androidx.lifecycle.AndroidViewModel
import androidx.lifecycle.viewModelScope
import app.momentum.account.Account
import app.momentum.account.AccountRepository
import app.momentum.account.CoreClient
import app.momentum.account.CoreError
import app.momentum.account.PhoneInfo
import app.momentum.account.PhoneRecord
import app.momentum.account.PhonesClient
import app.momentum.account.RegisterRule
import app.momentum.account.SecurityClient
import app.momentum.account.UpdateDecision
import app.momentum.account.UpdateOffer
import app.momentum.account.Updates
import app.momentum.design.Lang
import app.momentum.design.tr
import kotlin.coroutines.cancellation.CancellationException
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import java.io.File

/**
 * The phone as an owned device and its self-update flow, for one signed-in
 * account. Binding to an account wipes the previous account's state.
 */
class PhoneViewModel(application: Application) : AndroidViewModel(application) {

    /** The live instance, or null once it was cleared. */
    companion object {
        @Volatile var current: PhoneViewModel? = null
    }

    val identity = PhoneIdentity(application)

    init { current = this }
    /**
     * Cleared only if no newer instance has replaced this one.
     */
    override fun onCleared() { if (current === this) current = null }

    internal lateinit var client: PhonesClient
    internal lateinit var repo: AccountRepository
    /** This account's security client, bound with the account like [client]. */
    internal lateinit var security: SecurityClient
    /** The signed-in account; per-user preference keys are suffixed with it. */
    internal var userId: String = ""
    internal val prefs = application.getSharedPreferences("momentum-phone", Context.MODE_PRIVATE)

    /** Until when a required update the user chose to leave for later stays
     *  postponed. Persisted per account. */
    var requiredSnoozedUntil by mutableStateOf(0L)
        private set

    val requiredBlocking: Boolean
        get() {
            // Every state that carries an offer counts, so a required update keeps blocking
            // through download, permission, install and failure.
            val offer = when (val s = update) {
                is UpdateState.Available -> s.offer
                is UpdateState.Downloading -> s.offer
                is UpdateState.NeedsPermission -> s.offer
                is UpdateState.Installing -> s.offer
                is UpdateState.Failed -> s.offer
                else -> null
            }
            // Snoozing only lifts blocking. After continueForNow at time T, a required offer
            // blocks again from T + 3,600,000 ms.
            return offer != null && offer.required && System.currentTimeMillis() >= requiredSnoozedUntil
        }

    fun continueForNow() {
        // Postpone a required update by one hour.
        requiredSnoozedUntil = System.currentTimeMillis() + 3_600_000L
        prefs.edit().putLong("required-snooze-$userId", requiredSnoozedUntil).apply()
    }

    /** Best-effort: a failed report is ignored. */
    internal fun report(offer: UpdateOffer, state: String, reason: String? = null) {
        // The device id is read before launching, so the report uses the identity as of this call.
        val deviceId = identity.deviceId
        viewModelScope.launch {
            runCatching { client.report(deviceId, offer.releaseId, state, reason) }
        }
    }

    var bound by mutableStateOf(false)
        private set
    var devices by mutableStateOf<List<PhoneRecord>?>(null)
        internal set
    var devicesError by mutableStateOf<String?>(null)
        private set
    var busy by mutableStateOf(false)
        internal set
    var message by mutableStateOf<String?>(null)
    var update by mutableStateOf<UpdateState>(UpdateState.Idle)
        internal set
    /** The update prompt is open; dismissed by [later]. */
    var prompt by mutableStateOf(false)

    /** This phone's server record is in place for the current account. */
    var registered by mutableStateOf(false)
        private set

    fun bind(repository: AccountRepository, core: CoreClient, account: Account) {
        repo = repository
        userId = account.userId
        // The token is read through a lambda rather than captured once here.
        client = PhonesClient(core) { repository.token }
        security = SecurityClient(core) { repository.token }
        // Wipe per-user state before anything new shows — even the drawer's
        // phone section must not be able to flash the previous account's devices.
        devices = null
        devicesError = null
        message = null
        registered = false
        prompt = false
        // An install in flight survives a rebind: installerSaid reads the offer from the
        // Installing state, so resetting it would drop both the failure report and the return to
        // Available after a cancel.
        if (update !is UpdateState.Installing) update = UpdateState.Idle
        requiredSnoozedUntil = prefs.getLong("required-snooze-${account.userId}", 0L)
        bound = true
        if (ReleaseGates.devices) UpdateCheckWorker.schedule(getApplication())
        viewModelScope.launch {
            // Register before any list or check.
            register(force = false)
            // A pending install marker ("releaseId:versionCode"): once the
            // running build reached it, report the release as installed.
            val pending = prefs.getString("installing-$userId", null)
            // A marker without exactly one colon is ignored and left in place.
            val parts = pending?.split(':')?.takeIf { it.size == 2 }
            if (parts != null) {
                val (releaseId, targetVersion) = parts
                val running = withContext(Dispatchers.IO) { identity.info() }
                // versionCode GE the target: a newer release installed in the
                // meantime confirms the pending one too.
                if (running.versionCode >= (targetVersion.toLongOrNull() ?: Long.MAX_VALUE)) {
                    runCatching { client.report(identity.deviceId, releaseId, "installed") }
                    prefs.edit().remove("installing-$userId").apply()
                    check(quiet = true)
                } else {
                    // Not installed yet.
                    check(quiet = true)
                }
            } else {
                check(quiet = true)
            }
        }
    }

    /**
     * Registers this phone with the server unless the stored registration is
     * still current for this account (or [force] is set). On a 409 "already
     * in use" the identity is renewed and registered once more. Returns
     * whether the phone ended up registered.
     */
    suspend fun register(force: Boolean): Boolean {
        val info = withContext(Dispatchers.IO) { identity.info() }
        // 0 when this account never registered on this phone.
        val at = prefs.getLong("reg-at-$userId", 0L)
        val registeredFp = prefs.getString("reg-fp-$userId", null)
        // When registration is not due, no request is made and the stored registration counts as
        // current.
        if (!force && !RegisterRule.due(at, registeredFp, RegisterRule.key(info, repo.token), System.currentTimeMillis())) {
            registered = true
            return true
        }
        return try {
            client.register(info, identity.secret)
            // Stores the time and key that RegisterRule.due compares on the next call. A different
            // token gives a different key.
            remember(info)
            true
        } catch (e: CoreError) {
            when {
                // The identity is renewed only on a 409 whose message says "already in use". The
                // second attempt is not retried, and any error from it yields false.
                e.status == 409 && (e.message ?: "").contains("already in use") -> {
                    // The identity conflicts with another record: renew it
                    // and register again.
                    withContext(Dispatchers.IO) { identity.renew() }
                    val renewed = withContext(Dispatchers.IO) { identity.info() }
                    try {
                        client.register(renewed, identity.secret)
                        remember(renewed)
                        true
                    } catch (_: Throwable) { false }
                }
                e.unauthorized -> { repo.sessionEnded(); false }
                else -> false
            }
        } catch (_: RuntimeException) { false }
    }

    private fun remember(info: PhoneInfo) {
        prefs.edit()
            .putLong("reg-at-$userId", System.currentTimeMillis())
            .putString("reg-fp-$userId", RegisterRule.key(info, repo.token))
            .apply()
        registered = true
    }

    fun refreshDevices() {
        if (!bound) return
        viewModelScope.launch {
            devicesError = null
            try {
                register(force = false)
                // Registers first, so the list includes this phone's record.
                devices = client.list()
            } catch (e: CoreError) {
                // Shown as is. An unauthorized error also ends the session.
                devicesError = e.message
                if (e.unauthorized) repo.sessionEnded()
            } catch (e: CancellationException) {
                throw e
            } catch (_: RuntimeException) {
                devicesError = tr("The server sent an unexpected response.")
            }
        }
    }

    fun remove(
        d: PhoneRecord,
        password: String?,
        done: (String?) -> Unit,
    ) {
        // Ignores taps while a removal is already running.
        if (busy) return
        busy = true
        viewModelScope.launch {
            removeDevice(d, password, done)
        }
    }

    /** Checks for an app update. A [quiet] check shows no Checking state and
     *  falls back to Idle instead of an error. */
    fun check(quiet: Boolean = false) {
        if (!bound) return
        // A check while one is in progress, a download or an install would overwrite that state
        // and its offer.
        if (update is UpdateState.Checking || update is UpdateState.Downloading || update is UpdateState.Installing) return
        val app = getApplication<Application>()
        val (source, _) = PhoneIdentity.installSource(app)
        // Store builds update through their store.
        if (!source.selfUpdates) {
            update = UpdateState.FromStore(source)
            return
        }
        if (!quiet) update = UpdateState.Checking
        viewModelScope.launch {
            try {
                if (!registered) register(force = false)
                val info = withContext(Dispatchers.IO) { identity.info() }
                val language = Lang.code
                // A 404 means the server lost this device's record:
                // re-register and retry the check once.
                val json = try {
                    client.check(info.deviceId, info.edition, info.versionCode, source, language)
                } catch (e: CoreError) {
                    // The check is retried only once, and only if the forced registration
                    // succeeded. Otherwise the original 404 propagates.
                    if (e.status == 404 && register(force = true)) {
                        client.check(info.deviceId, info.edition, info.versionCode, source, language)
                    } else throw e
                }
                val decision = Updates.decide(source, info.edition, info.versionCode, info.deviceId, json)
                update = when (decision) {
                    is UpdateDecision.Available -> {
                        // Required offers always reopen the prompt, whatever later stored.
                        if (decision.offer.required) {
                            prompt = true
                        } else if (!quiet || prefs.getLong("later-$userId", 0L) != decision.offer.versionCode) {
                            // A remembered "later" suppresses only the
                            // automatic prompt.
                            prompt = quiet
                        }
                        // "notified" is reported only on the first notice of a release, not on
                        // every check.
                        if (UpdateCheckWorker.firstNotice(app, decision.offer.releaseId)) {
                            report(decision.offer, "notified")
                        }
                        UpdateState.Available(decision.offer)
                    }
                    is UpdateDecision.FromStore -> UpdateState.FromStore(decision.source)
                    UpdateDecision.UpToDate -> UpdateState.UpToDate
                }
            } catch (e: CoreError) {
                if (e.unauthorized) repo.sessionEnded()
                update = if (quiet) UpdateState.Idle
                    else UpdateState.Failed(e.message ?: tr("Couldn't check for updates."))
            } catch (_: RuntimeException) {
                update = if (quiet) UpdateState.Idle
                    else UpdateState.Failed(tr("Couldn't check for updates."))
            }
        }
    }

    fun later() {
        val offer = (update as? UpdateState.Available)?.offer
        // Only this versionCode is suppressed. After later on 120, a quiet check that offers 121
        // prompts again.
        if (offer != null) prefs.edit().putLong("later-$userId", offer.versionCode).apply()
        prompt = false
    }

    /** Starts downloading the offered update. */
    fun download(context: Context) {
        val offer = (update as? UpdateState.Available)?.offer
            ?: (update as? UpdateState.Failed)?.offer ?: return
        val app = getApplication<Application>()
        // The install source may have changed since the last check.
        val (source, _) = PhoneIdentity.installSource(app)
        if (!source.selfUpdates) {
            update = UpdateState.FromStore(source)
            return
        }
        // Set synchronously, so a second call before the coroutine runs finds no Available or
        // Failed offer and returns.
        update = UpdateState.Downloading(offer, 0)
        report(offer, "downloading")
        viewModelScope.launch {
            runDownload(app, offer, context)
        }
    }

    /** Downloads the APK, checks it against the offer and this app's own signers, then installs it. */
    private suspend fun runDownload(app: Application, offer: UpdateOffer, context: Context) {
        val file = File(app.cacheDir, "update-${offer.releaseId}.apk")
        try {
            val (sha256, bytes) = client.download(offer, file) { done -> update = UpdateState.Downloading(offer, done) }
            val reason = withContext(Dispatchers.IO) {
                val pm = app.packageManager
                val archive = pm.getPackageArchiveInfo(file.path, PackageManager.GET_SIGNING_CERTIFICATES)
                val installed = pm.getPackageInfo(app.packageName, PackageManager.GET_SIGNING_CERTIFICATES)
                Updates.checkApk(
                    offer, sha256, bytes, archive?.packageName, archive?.longVersionCode,
                    PhoneIdentity.signers(archive), app.packageName, installed.longVersionCode,
                    PhoneIdentity.signers(installed).orEmpty(),
                )
            }
            if (reason != null) {
                file.delete()
                update = UpdateState.Failed(tr(reason), offer)
                report(offer, "failed", reason)
                return
            }
            report(offer, "downloaded")
            install(context, offer, file)
        } catch (e: CoreError) {
            file.delete()
            if (e.unauthorized) repo.sessionEnded()
            update = UpdateState.Failed(e.message ?: tr("The download didn't finish. Try again."), offer)
            report(offer, "failed", e.message)
        } catch (_: RuntimeException) {
            file.delete()
            update = UpdateState.Failed(tr("The download didn't finish. Try again."), offer)
            report(offer, "failed", "Download failed")
        }
    }

    fun install(context: Context, offer: UpdateOffer, file: File) {
        val app = getApplication<Application>()
        // NeedsPermission holds the file, so permissionReturned can resume without downloading
        // again.
        if (!app.packageManager.canRequestPackageInstalls()) {
            // Installing needs the user's permission first.
            update = UpdateState.NeedsPermission(offer, file)
            return
        }
        viewModelScope.launch {
            installUpdate(file, offer, app)
        }
    }

    /** Resumes the install once the install permission was granted. */
    fun permissionReturned(context: Context) {
        val s = update as? UpdateState.NeedsPermission ?: return
        // If permission is still missing, the state stays NeedsPermission.
        if (context.packageManager.canRequestPackageInstalls()) install(context, s.offer, s.file)
    }

    /** The installer's result. */
    fun installerSaid(status: Int, text: String?) {
        val installing = update as? UpdateState.Installing
        val offer = installing?.offer
        update = when (status) {
            PackageInstaller.STATUS_SUCCESS -> UpdateState.UpToDate
            PackageInstaller.STATUS_FAILURE_ABORTED -> {
                // The user cancelled: keep the offer within reach.
                if (offer != null) UpdateState.Available(offer) else UpdateState.Idle
            }
            else -> UpdateState.Failed(tr("Android didn't install the update ({0}).", text ?: status.toString()), offer)
        }
        // Every outcome but success and a cancel is reported as a failure.
        if (offer != null && status != PackageInstaller.STATUS_SUCCESS && status != PackageInstaller.STATUS_FAILURE_ABORTED) {
            report(offer, "failed", "Android installer: ${text ?: status}")
        }
    }
}
