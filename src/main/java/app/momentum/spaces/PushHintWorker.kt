package app.momentum.spaces

import android.content.Context
import androidx.work.Constraints
import androidx.work.CoroutineWorker
import androidx.work.ExistingWorkPolicy
import androidx.work.NetworkType
import androidx.work.OneTimeWorkRequest
import androidx.work.WorkManager
import androidx.work.WorkerParameters
import app.momentum.account.CoreClient
import app.momentum.account.CoreError
import app.momentum.account.SessionVault
import app.momentum.design.Lang
import java.util.concurrent.CancellationException

private val BACKEND_URL = BuildConfig.CORE_ORIGIN

/**
 * Handles a background push hint. The data message tells us *what* arrived — a kind, and for some
 * kinds an event id — and the app fetches the rest itself: for calls it raises the incoming-call
 * alert, for messages it runs the caught-up sweep. The hint only wakes this app.
 */
class PushHintWorker(ctx: Context, params: WorkerParameters) : CoroutineWorker(ctx, params) {
    override suspend fun doWork(): Result {
        // Runs before any branch below so it is in place for whatever gets raised, including the
        // signed-out path.
        Lang.init(applicationContext)
        // A null session means no one is signed in, so nothing below may reach the server.
        val session = SessionVault(applicationContext, BACKEND_URL).read()
        if (session == null) {
            // Signed out (or erased) — a stray hint must raise nothing or touch the server.
            SpacesNotifications.clearAll(applicationContext)
            return Result.success()
        }
        val client = CoreClient(BACKEND_URL)
        return try {
            // A missing "kind" reads as null and falls to the ignore branch, so a malformed hint
            // still succeeds.
            when (inputData.getString("kind")) {
                "call", "group_call" ->
                    SpacesNotifications.incomingCall(
                        applicationContext,
                        inputData.getLong("expires", 0L),
                    )
                // The generic message hint: wake + run the caught-up sweep.
                "message" ->
                    SpacesNotifications.checkMessages(applicationContext, client, session)
                // "wrapping your lecture" — the hint carries the lecture's event id.
                "lecture" -> inputData.getString("event")
                    ?.let { SpacesNotifications.lecture(applicationContext, client, session, it) }
                // A campus notice (`notice:…`) raises the campus-notices alert.
                "notice" -> inputData.getString("event")
                    ?.removePrefix("notice:")
                    ?.let { SpacesNotifications.campusNotice(applicationContext, client, session, it) }
                // Feedback replies and safety notices by event prefix; anything else is the
                // general-notices feed.
                "general" -> {
                    // A missing event becomes empty, matches neither prefix, and goes to the
                    // general-notices feed.
                    val event = inputData.getString("event").orEmpty()
                    when {
                        // Prefixes are checked in order; an event matching neither falls through
                        // to the general feed.
                        event.startsWith("general:feedback:") ->
                            SpacesNotifications.feedbackReplies(applicationContext, client, session)
                        event.startsWith("general:safety:") ->
                            SpacesNotifications.safetyNotices(applicationContext, client, session)
                        else ->
                            SpacesNotifications.generalNotices(applicationContext, client, session)
                    }
                }
                // An update wake — re-scan for updates now.
                "update" -> WorkManager.getInstance(applicationContext).enqueueUniqueWork(
                    "spaces-update-now",
                    ExistingWorkPolicy.REPLACE,
                    OneTimeWorkRequest.Builder(UpdateCheckWorker::class.java).setConstraints(
                        Constraints.Builder().setRequiredNetworkType(NetworkType.CONNECTED).build(),
                    ).build(),
                )
                else -> Unit                       // unknown kind — ignore; never fail the delivery
            }
            Result.success()
        } catch (e: CoreError) {
            when {
                // runAttemptCount starts at 0, so an offline failure is retried at most three
                // times (four runs); other core errors end the work.
                e.offline && runAttemptCount < 3 -> Result.retry()
                else -> Result.success()           // never crash; the caught-up sweep covers gaps
            }
        } catch (ce: CancellationException) {
            // Rethrown so a stopped or cancelled worker is not reported as a success.
            throw ce
        } catch (_: Exception) {
            // Any other failure still reports success, so a bad hint is never retried.
            Result.success()                       // a hint can always wait for the sweep
        }
    }
}
