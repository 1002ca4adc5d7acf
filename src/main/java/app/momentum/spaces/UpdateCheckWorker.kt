package app.momentum.spaces

import android.content.Context

import androidx.work.Constraints
import androidx.work.CoroutineWorker
import androidx.work.ExistingPeriodicWorkPolicy
import androidx.work.NetworkType
import androidx.work.PeriodicWorkRequestBuilder
import androidx.work.WorkManager
import androidx.work.WorkerParameters

import app.momentum.account.CoreClient
import app.momentum.account.CoreError
import app.momentum.account.PhonesClient
import app.momentum.account.SessionVault
import app.momentum.account.UpdateDecision
import app.momentum.account.UpdateOffer
import app.momentum.account.Updates
import app.momentum.design.Lang
import app.momentum.design.tr

import java.util.concurrent.TimeUnit

/**
 * App update discovery, in the background. On every run it asks the
 * install source read-only whether it self-updates: if not, it stops
 * there and never contacts Core. Self-updating builds check the
 * backend, and a newly seen `available` release gets ONE local
 * notification — the same release is never announced twice.
 *
 * No download, no install: discovery only. Battery-aware and
 * network-gated via the schedule; backs off by returning retry()
 * when offline.
 */
class UpdateCheckWorker(ctx: Context, params: WorkerParameters) : CoroutineWorker(ctx, params) {

    override suspend fun doWork(): Result {
        val ctx = applicationContext
        // Initialised first because Lang.code is sent with the check and tr builds the notice
        // text.
        Lang.init(ctx)
        // Device features are behind a release gate; when it is off,
        // no network.
        if (!ReleaseGates.devices) return Result.success()
        val vault = SessionVault(ctx, BuildConfig.CORE_ORIGIN)
        val token = vault.read() ?: return Result.success() // not signed in: stay dormant
        val (source) = PhoneIdentity.installSource(ctx)
        if (!source.selfUpdates) return Result.success() // this install source doesn't self-update
        return try {
            val identity = PhoneIdentity(ctx)
            val info = identity.info()
            val client = PhonesClient(CoreClient(BuildConfig.CORE_ORIGIN)) { token }
            val json = client.check(
                info.deviceId, info.edition, info.versionCode, source, Lang.code,
            )
            val offer = Updates.decide(source, info.edition, info.versionCode, info.deviceId, json)
            // The release is recorded as announced before notify runs, so if notify or report
            // throws, the generic catch returns success and that release is not announced again.
            if (offer is UpdateDecision.Available && firstNotice(ctx, offer.offer.releaseId)) {
                notify(ctx, offer.offer)
                // Report that the notice was shown.
                client.report(info.deviceId, offer.offer.releaseId, "notified")
            }
            Result.success()
        } catch (e: app.momentum.account.CoreError) {
            // Only an offline CoreError asks WorkManager to retry with backoff; any other failure
            // ends as success and waits for the next periodic run.
            if (e.offline) Result.retry() else Result.success()
        } catch (_: Exception) { Result.success() }
    }

    companion object {
        fun schedule(ctx: Context) {
            val request = PeriodicWorkRequestBuilder<UpdateCheckWorker>(6, TimeUnit.HOURS)
                .setConstraints(
                    Constraints.Builder()
                        .setRequiredNetworkType(NetworkType.CONNECTED)
                        .setRequiresBatteryNotLow(true)
                        .build(),
                ).build()
            // KEEP leaves an already enqueued request as it is, so calling schedule again neither
            // restarts the six-hour period nor replaces its constraints.
            WorkManager.getInstance(ctx).enqueueUniquePeriodicWork(
                UNIQUE_NAME, ExistingPeriodicWorkPolicy.KEEP, request,
            )
        }

        private const val UNIQUE_NAME = "spaces-update-check"

        /** True only the first time [releaseId] is seen; remembers it as announced. */
        fun firstNotice(ctx: Context, releaseId: String): Boolean {
            val prefs = ctx.getSharedPreferences("momentum-phone", Context.MODE_PRIVATE)
            // Only the most recent release id is kept: after release B is announced, seeing A
            // again announces A a second time.
            if (prefs.getString("notified-release", null) == releaseId) return false
            prefs.edit().putString("notified-release", releaseId).apply()
            return true
        }

        private fun notify(ctx: Context, offer: app.momentum.account.UpdateOffer) {
            SpacesNotifications.channels(ctx)
            val title = tr(if (offer.required) "Update required" else "Update available")
            val text = tr("Spaces {0} is ready. Open Spaces to install it.", offer.versionName)
            SpacesNotifications.show(
                ctx, "app-updates", 1,
                title, text, "update", 1, title,
            )
        }
    }
}
