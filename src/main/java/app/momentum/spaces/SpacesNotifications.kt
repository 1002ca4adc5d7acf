/*
 * Posts the app's notification banners and turns a tapped banner back into an in-app route.
 * Background checks (a periodic NotifyWorker plus a debounced one-shot) and other callers fetch
 * new chats, notices, lectures and replies, then pass each item to show(). show() applies the
 * permission, channel toggle and quiet-time gates and builds a launch intent that carries the
 * route in "open" and the account in "for". accept() later reads those extras, checks them against
 * an allowlist and publishes them through the Compose state fields. Per-channel toggles, the
 * preview flag, message cursors, pending counts and seen-sets all live in one private
 * SharedPreferences file, keyed by account id where the data belongs to one account. The
 * foreground flag is shared by every check and suppresses banners while the app is in front.
 */
package app.momentum.spaces

import android.Manifest
import android.annotation.SuppressLint
import android.app.NotificationChannel
import android.app.NotificationManager
import android.app.PendingIntent
import android.content.Context
import android.content.Intent
import android.content.SharedPreferences
import android.content.pm.PackageManager
import android.os.Build

import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue
import androidx.core.app.NotificationCompat
import androidx.core.app.NotificationManagerCompat
import androidx.work.Constraints
import androidx.work.ExistingPeriodicWorkPolicy
import androidx.work.ExistingWorkPolicy
import androidx.work.NetworkType
import androidx.work.OneTimeWorkRequest
import androidx.work.PeriodicWorkRequest
import androidx.work.WorkManager

import app.momentum.account.Account
import app.momentum.account.ChatExtras
import app.momentum.account.ChatMessage
import app.momentum.account.CoreClient
import app.momentum.account.E2E
import app.momentum.account.FeedbackClient
import app.momentum.account.InboxClient
import app.momentum.account.OnboardingClient
import app.momentum.account.SafetyClient
import app.momentum.design.tr

import java.util.concurrent.TimeUnit

import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.withLock

object SpacesNotifications {
    /**
     * Each channel id is used in three ways: as the system channel id, as the "on:<id>" toggle key
     * read by enabled(), and as the notification tag in show(), so the same numeric id on two
     * channels gives two separate banners.
     */
    const val MESSAGES = "messages"
    const val MYUNI_GROUPS = "myuni-groups"
    const val CAMPUS = "campus-notices"
    const val UPDATES = "app-updates"
    const val GENERAL = "general"
    const val ACTIVITY = "activity"
    /** Channel created only in demo builds. */
    const val PAYMENTS = "payments"
    /** True while the app is in front; background banners are skipped then. */
    @Volatile var foreground = false

    /** Account the pending route was requested for, if any. */
    var routeFor: String? = null
    /** Route requested by a tapped notification. */
    var route by mutableStateOf<String?>(null)
    var chat by mutableStateOf<String?>(null)
    var uniGroup by mutableStateOf<String?>(null)
    var uniTarget by mutableStateOf<String?>(null)
    var settingsSection by mutableStateOf<String?>(null)

    /**
     * Anchored allowlist, so the whole extra must match. For example "chat:" with an empty id
     * fails, and "lecture:" needs exactly 36 characters drawn from hex digits and hyphens. Group
     * ids allow only letters, digits and hyphens, up to 64 characters.
     */
    private val ROUTE = Regex("^(inbox|activity|upi|my-uni-groups|my-uni-notices|update|feedback|safety|chat:[A-Za-z0-9_.:+-]{1,120}|my-uni-group:[A-Za-z0-9-]{1,64}|lecture:[0-9a-f-]{36})$")
    // Serializes message checks so two runs never share one cursor.
    private val messageLock = Mutex()

    /** Only fixed routes and well-formed chat, group and lecture ids
     *  are taken from a launch intent. */
    fun accept(intent: Intent?) {
        // A null intent or a missing "open" extra leaves the current route and routeFor unchanged.
        val raw = intent?.getStringExtra("open") ?: return
        // A route that does not match is dropped without touching routeFor, so a pending route
        // can't be paired with another account.
        if (!ROUTE.matches(raw)) return
        // routeFor is written before route, so anything that reacts to the route change reads the
        // account that came with it. A missing "for" extra, or one longer than 80 characters,
        // clears any earlier value.
        routeFor = intent.getStringExtra("for")?.takeIf { it.length <= 80 }
        route = raw
    }

    /**
     * One file holds toggles ("on:<channel>"), "previews", message cursors ("<user>:msg"), pending
     * counts ("<user>:pend:<route>") and per-account seen-sets.
     */
    fun prefs(ctx: Context): SharedPreferences = ctx.getSharedPreferences("momentum.notify", Context.MODE_PRIVATE)
    /**
     * Channels the user has never toggled count as enabled.
     */
    fun enabled(ctx: Context, kind: String): Boolean = prefs(ctx).getBoolean("on:$kind", true)
    /** Message previews in banners; off ⇒ "New message" instead of the text.
     *  Defaults ON. */
    fun previews(ctx: Context): Boolean =
        prefs(ctx).getBoolean("previews", true)
    /**
     * Writes any boolean key, not only toggles. apply() saves asynchronously, so a read right
     * after the call still sees the new value in memory.
     */
    fun set(ctx: Context, key: String, value: Boolean) = prefs(ctx).edit().putBoolean(key, value).apply()

    /** True when the system permission is granted. Checks the
     *  permission, not the channel. */
    fun allowed(ctx: Context): Boolean =
        Build.VERSION.SDK_INT < Build.VERSION_CODES.TIRAMISU ||
            ctx.checkSelfPermission(Manifest.permission.POST_NOTIFICATIONS) == PackageManager.PERMISSION_GRANTED

    /**
     * Re-creating a channel with an existing id does not reset the importance or other settings
     * the user chose for it, so repeated calls keep those choices.
     */
    fun channels(ctx: Context) {
        val manager = ctx.getSystemService(NotificationManager::class.java)!!
        val messages = NotificationChannel(MESSAGES, tr("Messages"), NotificationManager.IMPORTANCE_HIGH).apply {
            description = tr("New chat messages")
        }
        manager.createNotificationChannel(messages)
        val myUni = NotificationChannel(MYUNI_GROUPS, tr("My Uni groups"), NotificationManager.IMPORTANCE_HIGH).apply {
            description = tr("New messages in your college groups")
        }
        manager.createNotificationChannel(myUni)
        val campus = NotificationChannel(CAMPUS, tr("Campus notices"), NotificationManager.IMPORTANCE_DEFAULT).apply {
            description = tr("Notices from your college and teachers")
        }
        manager.createNotificationChannel(campus)
        val updates = NotificationChannel(UPDATES, tr("App updates"), NotificationManager.IMPORTANCE_DEFAULT).apply {
            description = tr("A new Spaces version from Momentum")
        }
        manager.createNotificationChannel(updates)
        val general = NotificationChannel(GENERAL, tr("General"), NotificationManager.IMPORTANCE_DEFAULT).apply {
            description = tr("Notices from Momentum about your account and college")
        }
        manager.createNotificationChannel(general)
        val activity = NotificationChannel(ACTIVITY, tr("Likes, replies and tags"),
            NotificationManager.IMPORTANCE_DEFAULT).apply {
            description = tr("Activity on your posts and tags waiting for you")
        }
        manager.createNotificationChannel(activity)
        // The payments channel is registered only when Edition.demos is true.
        if (Edition.demos) {
            val payments = NotificationChannel(PAYMENTS, tr("Payment requests (demo)"),
                NotificationManager.IMPORTANCE_HIGH).apply {
                description = tr("Momentum UPI · demo requests")
            }
            manager.createNotificationChannel(payments)
        }
    }

    /**
     * KEEP leaves an existing schedule running with its old timing. Fifteen minutes is the
     * shortest interval WorkManager allows for periodic work. Each run waits for a network
     * connection.
     */
    fun schedule(ctx: Context) {
        val constraints = Constraints.Builder().setRequiredNetworkType(NetworkType.CONNECTED).build()
        WorkManager.getInstance(ctx).enqueueUniquePeriodicWork(
            "spaces-notify",
            ExistingPeriodicWorkPolicy.KEEP,
            PeriodicWorkRequest.Builder(NotifyWorker::class.java, 15, TimeUnit.MINUTES).setConstraints(constraints).build()
        )
    }

    /** A one-shot check that replaces itself, so repeated calls
     *  coalesce into at most one run per delay window. */
    fun soon(ctx: Context, delayMinutes: Long = 2) {
        // REPLACE cancels any pending one-shot and restarts its delay. With the default two
        // minutes, calls at t=0 and t=1 give a single run at about t=3.
        WorkManager.getInstance(ctx).enqueueUniqueWork(
            "spaces-notify-soon",
            ExistingWorkPolicy.REPLACE,
            OneTimeWorkRequest.Builder(NotifyWorker::class.java)
                .setInitialDelay(delayMinutes, TimeUnit.MINUTES)
                .setConstraints(Constraints.Builder().setRequiredNetworkType(NetworkType.CONNECTED).build())
                .build()
        )
    }

    /**
     * Both names must match the strings used in schedule() and soon(), or that work keeps running.
     */
    fun cancel(ctx: Context) {
        WorkManager.getInstance(ctx).cancelUniqueWork("spaces-notify")
        WorkManager.getInstance(ctx).cancelUniqueWork("spaces-notify-soon")
    }

    /**
     * Any exception from the notification manager is swallowed.
     */
    fun clearAll(ctx: Context) {
        // Removes every notification of the app from the tray.
        runCatching { NotificationManagerCompat.from(ctx).cancelAll() }
    }

    /** Stops background checks and push, then clears the tray. */
    fun signedOut(ctx: Context) {
        // Background work is cancelled first, so no check that is already queued posts a banner
        // after the tray has been cleared.
        cancel(ctx)
        MomentumPush.signedOut(ctx)
        clearAll(ctx)
    }

    /**
     * Drops every pending counter for every account on this device. The next banner for a chat
     * then counts only messages that arrive after this call.
     */
    fun opened(ctx: Context) {
        val store = prefs(ctx)
        val edit = store.edit()
        store.all.keys.filter { it.contains(":pend:") }.forEach { edit.remove(it) }
        edit.apply()
    }

    // allowed() is checked first; lint cannot see through it.
    @SuppressLint("MissingPermission")
    fun show(
        ctx: Context, channel: String, id: Int, title: String, text: String,
        route: String, count: Int = 1, publicText: String = tr("New activity"),
        forUser: String? = null, timeoutMs: Long = 0L,
    ) {
        // Each gate returns without posting anything. Nothing is queued, so a banner blocked here
        // is not shown later.
        if (!allowed(ctx) || !enabled(ctx, channel)) return
        if (TimeLimits.quietNow(ctx)) return
        // The action includes channel and route, because PendingIntents whose intents differ only
        // in extras are treated as the same, and a tap could then open another item's route.
        val launch = Intent(ctx, MainActivity::class.java).apply {
            action = "open:$channel:$route"
            putExtra("open", route)
            if (forUser != null) putExtra("for", forUser)
        }
        // With CLEAR_TOP and SINGLE_TOP, a running MainActivity at the top of the task receives
        // the intent as a new intent instead of a second copy being started.
        launch.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP or Intent.FLAG_ACTIVITY_SINGLE_TOP)
        // The request code is the notification id, and UPDATE_CURRENT refreshes the extras when an
        // intent with the same id is reused. FLAG_IMMUTABLE is required on Android 12 and later.
        val pending = PendingIntent.getActivity(
            ctx, id, launch,
            PendingIntent.FLAG_IMMUTABLE or PendingIntent.FLAG_UPDATE_CURRENT
        )
        val notification = NotificationCompat.Builder(ctx, channel)
            .setSmallIcon(R.drawable.ic_notify)
            .setContentTitle(title)
            .setContentText(text)
            // Full multi-line preview: fan-out shows several messages.
            .setStyle(NotificationCompat.BigTextStyle().bigText(text))
            .setAutoCancel(true)
            .setContentIntent(pending)
            .setNumber(count)
            .setCategory(
                when (channel) {
                    MESSAGES, MYUNI_GROUPS -> NotificationCompat.CATEGORY_MESSAGE
                    GENERAL, CAMPUS, UPDATES -> NotificationCompat.CATEGORY_STATUS
                    else -> NotificationCompat.CATEGORY_SOCIAL
                }
            )
            // The lock screen shows only the generic version.
            .setVisibility(NotificationCompat.VISIBILITY_PRIVATE)
            .setPublicVersion(
                NotificationCompat.Builder(ctx, channel)
                    .setSmallIcon(R.drawable.ic_notify)
                    .setContentTitle(ctx.getString(R.string.app_name))
                    .setContentText(publicText)
                    .setNumber(count)
                    .build()
            )
            .apply { if (timeoutMs > 0) setTimeoutAfter(timeoutMs) }
            .build()
        // notify() uses the channel as the tag, so posting again with the same channel and id
        // replaces the banner instead of stacking a second one.
        runCatching { NotificationManagerCompat.from(ctx).notify(channel, id, notification) }
    }

    // One banner per chat: unread-aware workers would otherwise stack.
    private fun chatId(route: String): Int = 2000 + (route.hashCode() and 0xFFF)

    /** Notification line for a message. */
    private fun messageText(ctx: Context, m: ChatMessage): String = when {
        // Attachments are matched first, then encrypted or key content, and only then the preview
        // flag. So an encrypted message never shows its text, even with previews on.
        m.type == "image" -> "📷 " + tr("Photo")
        m.type == "file" -> "📎 " + tr("File")
        E2E.isEncrypted(m.content) || E2E.isKeyMessage(m.content) -> "🔒 " + tr("Encrypted message")
        !previews(ctx) -> tr("New message")
        else -> ChatExtras.listPreview(m.content).take(140)
    }

    /** New-message fan-out: one banner per chat. Silent on first
     *  arming (all-time unread is not a notification). */
    suspend fun checkMessages(
        ctx: Context, core: CoreClient, token: String,
        me: Account? = null,
    ) {
        // The whole body runs under the lock, so the cursor read at the start and the cursor
        // written at the end belong to the same run.
        messageLock.withLock {
            // A caller that already has the account skips the extra /api/me request.
            val account = me ?: Account.from(core.get("/api/me", token))
            val prefs = prefs(ctx)
            // Per-account cursors on a shared phone.
            fun key(suffix: String) = "${account.userId}:$suffix"
            // An account with no cursor yet is unarmed. Its first run only records the newest time
            // and posts no banners.
            val armed = prefs.contains(key("msg"))
            val since = prefs.getLong(key("msg"), 0)
            var newest = since
            // The flag is copied once, so the whole loop sees one value even if the app changes
            // state mid-run.
            val foreground = foreground
            val inbox = InboxClient(core, { token }, { account.route })
            val lockStore = MyUniLockStore(ctx, account.userId)
            val myUniOn = lockStore.on
            val edit = prefs.edit()
            // At most ten conversations newer than the cursor are handled per run, and newest is
            // computed only from those ten.
            val fresh = inbox.conversations()
                .filter { it.at > since }.take(10)
            var myUniPending = 0
            for (item in fresh) {
                newest = maxOf(newest, item.at)
                // The cursor still advances while the app is in front or unarmed, so those
                // messages never produce a banner later.
                if (!armed || foreground) continue
                val sealed = inbox.thread(item)
                // Only other people's messages strictly after the cursor count. A chat whose
                // newest item is the user's own reply is skipped.
                val arrived = sealed.messages.filter { !it.fromMe && it.at > since }
                if (arrived.isEmpty()) continue
                // Counts add up across runs until opened() clears them. For example, 2 pending
                // plus 3 new gives a banner showing 5.
                val total = prefs.getInt(key("pend:${item.route}"), 0) + arrived.size
                edit.putInt(key("pend:${item.route}"), total)
                // Only the last four messages appear as text, while the count still covers all of
                // them. In group chats each line is prefixed with the sender's name, or "Someone"
                // if it is missing.
                val lines = arrived.takeLast(4).map { m ->
                    if (item.isGroup) tr("{0}: {1}", m.senderName ?: tr("Someone"), messageText(ctx, m))
                    else messageText(ctx, m)
                }
                // With the lock on, each group's running total is added to one summary under the
                // fixed id 1999 instead of getting its own banner.
                if (item.myUni != null) {
                    // With the My Uni lock on, group chats only add to one summary banner.
                    if (myUniOn) myUniPending += total
                    else show(ctx, MYUNI_GROUPS, chatId(item.route),
                        tr("{0} · {1} new", item.title, total),
                        lines.joinToString("\n"), "my-uni-group:${item.route}",
                        count = total, publicText = tr("New in My Uni"),
                        forUser = account.userId, timeoutMs = 0L)
                } else {
                    // chatId maps each route to an id from 2000 to 6095, so a chat's new banner
                    // replaces its previous one.
                    show(ctx, MESSAGES, chatId(item.route), item.title,
                        lines.joinToString("\n"), "chat:${item.route}",
                        count = total,
                        publicText = if (total == 1) tr("1 new message") else tr("{0} new messages", total),
                        forUser = account.userId, timeoutMs = 0L)
                }
            }
            if (myUniPending > 0)
                show(ctx, MYUNI_GROUPS, 1999, tr("My Uni"), tr("New in My Uni"),
                    "my-uni-groups", count = myUniPending,
                    publicText = tr("New in My Uni"), forUser = account.userId, timeoutMs = 0L)
            // Pending counts and the cursor are committed together only after the loop. If a fetch
            // throws, neither is saved and the next run retries from the old cursor.
            edit.putLong(key("msg"), newest).apply()
        }
    }

    /** Campus notice banner; the notice itself is fetched from the server. */
    suspend fun campusNotice(ctx: Context, core: CoreClient, token: String, id: String) {
        // The id is checked before any network request. While the app is in front, the method
        // returns without fetching anything.
        if (foreground || !Regex("^[0-9a-f-]{36}$").matches(id)) return
        val me = Account.from(core.get("/api/me", token))
        val notice = core.get("/api/push/notice/$id", token)
        val lock = MyUniLockStore(ctx, me.userId)
        val myUni = lock.on
        // A blank name or the literal text "null" falls back to the generic title.
        val org = notice.optString("orgName").takeIf { it.isNotBlank() && it != "null" }
        // With the My Uni lock on, neither the sender nor the title is shown.
        show(ctx, CAMPUS, 3000 + (id.hashCode() and 0xFFF),
            if (myUni) tr("My Uni") else org ?: tr("Campus notice"),
            if (myUni) tr("New in My Uni") else notice.optString("title").take(200),
            "my-uni-notices", count = 1,
            publicText = if (myUni) tr("New in My Uni") else tr("New campus notice"),
            forUser = me.userId, timeoutMs = 0L)
    }

    /** Banner for a new lecture or an answered question. */
    suspend fun lecture(ctx: Context, core: CoreClient, token: String, event: String) {
        // Group 2 is empty when there is no ":answer:<id>" suffix. So "lecture:<id>" means a new
        // lecture, and "lecture:<id>:answer:<id>" means an answered question.
        val match = Regex("^lecture:([0-9a-f-]{36})(?::answer:([0-9a-f-]{36}))?$").find(event) ?: return
        if (foreground) return
        val lid = match.groupValues[1]; val answered = match.groupValues[2].isNotEmpty()
        val me = Account.from(core.get("/api/me", token))
        val lecture = core.get("/api/v2/classroom/lectures/$lid", token)
        val locked = MyUniLockStore(ctx, me.userId).on
        // The subject is empty when the lecture has no "class" object.
        val subject = lecture.optJSONObject("class")?.optString("name").orEmpty()
        val title = lecture.optString("title").take(200)
        // The id is hashed from the whole event, so a new lecture and an answer on that lecture
        // get separate banners.
        show(ctx, CAMPUS, 3500 + (event.hashCode() and 0xFFF),
            if (locked) tr("My Uni") else if (!answered) tr("New lecture · {0}", subject) else tr("Your teacher answered"),
            if (locked) tr("New in My Uni") else title,
            "lecture:$lid", count = 1,
            publicText = if (locked) tr("New in My Uni") else tr(if (answered) "Your question was answered" else "New lecture"),
            forUser = me.userId, timeoutMs = 0L)
    }


    /** Fan-out for account and college notices not yet seen on this device. */
    suspend fun generalNotices(ctx: Context, core: CoreClient, token: String) {
        val me = Account.from(core.get("/api/me", token))
        val prefs = prefs(ctx)
        val key = "${me.userId}:$GENERAL"
        val seen = prefs.getStringSet(key, emptySet())!!
        val notices = OnboardingClient(core, { token }).notices(10)
        val fresh = notices.filter { !it.read && it.id !in seen }
        // Fresh ids are recorded before the foreground check, so notices that arrive while the app
        // is open never produce a banner later. The set is cut down to 50 ids.
        prefs.edit().putStringSet(key, (seen + fresh.map { it.id })
            .toList().takeLast(50).toSet()).apply()
        if (foreground) return
        // At most three banners per run. Notices past the third are still marked as seen and are
        // not shown later.
        for (notice in fresh.take(3)) {
            show(ctx, GENERAL, 5000 + (notice.id.hashCode() and 0xFFF),
                notice.title.take(200), notice.body.take(300),
                "activity", publicText = tr("New notice"), forUser = me.userId,
                timeoutMs = 0L)
        }
    }

    /** Fan-out for Momentum Safety notices not yet seen on this device. */
    suspend fun safetyNotices(ctx: Context, core: CoreClient, token: String,
                              me: Account? = null) {
        val account = me ?: Account.from(core.get("/api/me", token))
        val prefs = prefs(ctx)
        val key = "${account.userId}:safety"
        val seen = prefs.getStringSet(key, emptySet())!!
        // Only the notice list is used. The second value from notices() is ignored.
        val (notices, _) = SafetyClient(core, { token }).notices(10)
        val fresh = notices.filter { !it.read && it.id !in seen }
        prefs.edit().putStringSet(key, (seen + fresh.map { it.id })
            .toList().takeLast(50).toSet()).apply()
        if (foreground) {
            // The open app refreshes its notices instead of showing a banner.
            SafetyNotices.poke++
            return
        }
        for (notice in fresh.take(3)) {
            show(ctx, GENERAL, 5800 + (notice.id.hashCode() and 0xFFF),
                tr(if (notice.type == "broadcast") "Emergency broadcast" else "Momentum Safety"),
                notice.title.take(300), "safety",
                publicText = tr("New notice from Momentum"), forUser = account.userId,
                timeoutMs = 0L)
        }
    }

    /** Fan-out for unread replies to the user's feedback. */
    suspend fun feedbackReplies(ctx: Context, core: CoreClient, token: String) {
        val me = Account.from(core.get("/api/me", token))
        val prefs = prefs(ctx)
        val key = "${me.userId}:feedback"
        val seen = prefs.getStringSet(key, emptySet())!!
        val mine = FeedbackClient(core, { token }).mine()
        // The key joins the row id and the reply time, so a later reply on the same feedback
        // produces a banner again.
        val fresh = mine.filter { it.replyUnread &&
            "${it.id}:${it.replyAt}" !in seen }
        prefs.edit().putStringSet(key, (seen +
            fresh.map { "${it.id}:${it.replyAt}" }).toList().takeLast(50).toSet()).apply()
        // This method has no foreground check. Only the gates inside show() apply here.
        for (row in fresh.take(3)) {
            show(ctx, GENERAL, 5600 + (row.id.hashCode() and 0xFFF),
                tr("Reply from the Momentum team"), (row.reply ?: "").take(300),
                "feedback",
                publicText = tr("Reply to your feedback"), forUser = me.userId,
                timeoutMs = 0L)
        }
    }

    /** Incoming-call banner, shown only while the call is still valid. */
    fun incomingCall(ctx: Context, expires: Long) {
        val remaining = expires - System.currentTimeMillis()
        // An expired call is dropped. For example, a call that expires 20 s from now gets a 20 s
        // timeout, and one that expires 5 min from now is capped at 60 s.
        if (foreground || remaining <= 0) return
        // The fixed id 1990 means a new call banner replaces the previous one. With no "for"
        // extra, accept() leaves routeFor null.
        show(ctx, MESSAGES, 1990, tr("Incoming call"),
            tr("Open Spaces to answer."), "inbox",
            publicText = tr("Incoming call"), forUser = null,
            // The banner leaves the shade when the call expires, at most after a minute.
            timeoutMs = remaining.coerceAtMost(60_000L))
    }

}
