/*
 * Polls the core service in the background and posts notifications for new activity and for tags
 * awaiting approval. It also runs message and safety-notice checks. All notices are quiet on an
 * account's first sweep and while the app is in the foreground. Progress is kept per user id in
 * the shared notification prefs: an activity timestamp watermark, the set of pending tag ids and a
 * baseline flag. It is all staged in one editor and written only after a sweep completes.
 */
package app.momentum.spaces

import android.content.Context
import androidx.work.CoroutineWorker
import androidx.work.WorkerParameters
import app.momentum.account.Account
import app.momentum.account.CoreClient
import app.momentum.account.CoreError
import app.momentum.account.DemoUpiClient
import app.momentum.account.ProfileClient
import app.momentum.account.SessionVault
import app.momentum.account.SocialClient
import app.momentum.design.Lang
import app.momentum.design.tr

/** Background poll for messages, safety notices, activity, approval-able tags and demo UPI requests (dedup-ed against the last run). */
class NotifyWorker(ctx: Context, params: WorkerParameters) : CoroutineWorker(ctx, params) {
    /**
     * A missing session or an unauthorized CoreError ends in success, so no retry is scheduled.
     * Any other exception asks WorkManager to retry.
     */
    override suspend fun doWork(): Result {
        Lang.init(applicationContext)
        val session = SessionVault(applicationContext, BuildConfig.CORE_ORIGIN).read() ?: return Result.success()
        val client = CoreClient(BuildConfig.CORE_ORIGIN)
        val prefs = SpacesNotifications.prefs(applicationContext)
        // Read once, so a foreground change during the sweep does not affect this run.
        val foreground = SpacesNotifications.foreground
        return try {
            // pending messages
            val account = Account.from(client.get("/api/me", session))
            val baselineKey = "${account.userId}:baseline"
            // The baseline flag is written only at the end of a full sweep, so until one succeeds
            // every run counts as first and stays silent.
            val firstSweep = !prefs.contains(baselineKey)
            // Staged edits are applied only at the end, so a thrown error leaves the watermark and
            // tag set untouched for the retry.
            val ed = prefs.edit()
            // This call is not wrapped in runCatching, so its failure aborts the sweep and
            // triggers a retry.
            SpacesNotifications.checkMessages(applicationContext, client, session, account)
            // account safety notices
            runCatching { SpacesNotifications.safetyNotices(applicationContext, client, session, account) }

            // activity since the watermark
            val actKey = "${account.userId}:act"
            val mark = prefs.getLong(actKey, 0L)
            // A failed fetch becomes an empty list, which leaves the watermark where it was.
            val events = runCatching { SocialClient(client) { session }.activity() }.getOrDefault(emptyList())
            val fresh = events.filter { it.at > mark }
            // The watermark moves to the newest event even when the notice is suppressed, so those
            // events never notify later.
            fresh.maxOfOrNull { it.at }?.let { ed.putLong(actKey, it) }
            if (!firstSweep && !foreground && fresh.isNotEmpty()) {
                val reacts = fresh.count { !it.reply }; val replies = fresh.count { it.reply }
                val who = fresh.map { it.name }.distinct()
                // For example, names A, B, C and D give "A, B and 2 more".
                val head = when {
                    who.size == 1 -> who[0]
                    who.size == 2 -> tr("{0} and {1}", who[0], who[1])
                    else -> tr("{0}, {1} and {2} more", who[0], who[1], who.size - 2)
                }
                // For one like and two replies this gives "Liked your post · Replied (2)". A
                // missing part is dropped by listOfNotNull.
                val body = listOfNotNull(
                    reacts.takeIf { it == 1 }?.let { tr("Liked your post") }
                        ?: if (reacts > 1) tr("Liked your posts ({0})", reacts) else null,
                    replies.takeIf { it > 0 }?.let { tr("Replied ({0})", it) },
                ).joinToString(" · ")
                SpacesNotifications.show(applicationContext, "activity", 2, head, body,
                    "activity", fresh.size)
            }
            // tags waiting on me
            val tagKey = "${account.userId}:tags"
            // The set of tag ids already reported, taken from the previous run's list of pending
            // tags.
            val seen = prefs.getStringSet(tagKey, emptySet())!!
            val pending = runCatching { ProfileClient(client) { session }.myTags().filter { !it.approved } }
                .getOrDefault(emptyList())
            val fresh2 = pending.filter { it.id !in seen }
            // The stored set is replaced, not merged, so approved tags drop out and only
            // still-pending ids are remembered.
            ed.putStringSet(tagKey, pending.map { it.id }.toSet())
            if (!firstSweep && !foreground && fresh2.isNotEmpty()) {
                SpacesNotifications.show(applicationContext, "activity", 3,
                    tr("You were tagged"),
                    if (fresh2.size == 1) tr("A post is waiting for you to approve.")
                    else tr("{0} posts are waiting for you to approve.", fresh2.size),
                    "activity", fresh2.size)
            }
            // ── demo money ─────────────────────────────────────────────────────
            // A demo UPI request appears as a notification. Compared against
            // the previous run's set so each request notifies only once.
            // The demo service base is empty here, which leaves this block off.
            "".takeIf { it.isNotBlank() && Edition.demos }?.let { demo ->
                val upiKey = "${account.userId}:upi"
                val known = prefs.getStringSet(upiKey, emptySet())!!
                val pendingRequests = runCatching {
                    DemoUpiClient(CoreClient(demo, "spaces")) { session }
                        .requests().first.filter { it.status == "pending" }
                }.getOrDefault(emptyList())
                ed.putStringSet(upiKey, pendingRequests.map { it.id }.toSet())
                // quiet on the very first sweep and while the app is on screen
                val news = if (firstSweep || foreground) emptyList()
                    else pendingRequests.filter { it.id !in known }
                // Per-request id folded to a positive int from 100 up so it stays
                // clear of the fixed Spaces notification ids.
                news.forEach { request ->
                    val noticeId = 100 + (request.id.hashCode() and 0xffff)
                    SpacesNotifications.show(
                        applicationContext, "payments", noticeId,
                        tr("{0} requests {1}", request.requesterName, UpiViewModel.rupees(request.amountPaise)),
                        request.note.ifBlank { "Momentum UPI · demo" } + " · " +
                            tr("Tap to review. Demo money only."),
                        "upi"
                    )
                }
            }
            // The baseline is marked last, after all sections, in the same apply as the other
            // edits.
            ed.putBoolean(baselineKey, true).apply()
            Result.success()
        } catch (e: CoreError) { if (e.unauthorized) Result.success() else Result.retry() }
        catch (_: Exception) { Result.retry() }
    }
}
