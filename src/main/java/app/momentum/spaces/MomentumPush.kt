package app.momentum.spaces

import android.content.Context
import android.content.SharedPreferences
import androidx.work.BackoffPolicy
import androidx.work.Constraints
import androidx.work.ExistingWorkPolicy
import androidx.work.NetworkType
import androidx.work.OneTimeWorkRequestBuilder
import androidx.work.WorkManager
import androidx.work.workDataOf
import app.momentum.account.CoreClient
import app.momentum.account.SessionVault
import app.momentum.design.Lang
import app.momentum.design.tr
import org.json.JSONObject
import java.util.UUID
import java.util.concurrent.TimeUnit

/**
 * Spaces push coordinator. It keeps one device registration for the active
 * Spaces session, and on a wake-up it validates the push and schedules a
 * coalesced wake-up sync.
 *
 * With push transport unavailable, registering does nothing.
 */
object MomentumPush {

    /**
     * The host is also hashed into every binding, so changing it invalidates stored ready marks
     * and pushes addressed to the old binding.
     */
    private val host = BuildConfig.CORE_ORIGIN

    private fun prefs(ctx: Context): SharedPreferences =
        ctx.getSharedPreferences("momentum.push", Context.MODE_PRIVATE)

    private fun session(ctx: Context): String? = SessionVault(ctx, host).read()

    /** Stable per-installation id, generated once and stored. */
    fun installation(ctx: Context): String {
        val p = prefs(ctx)
        // commit() writes synchronously, so the new id is stored before any registration sends it.
        return p.getString("installation", null) ?: run {
            val id = UUID.randomUUID().toString()
            p.edit().putString("installation", id).commit()
            id
        }
    }

    /**
     * Domain-separated binding of the origin and the session, as a
     * name-based UUID.
     */
    private fun binding(session: String): String {
        // The newline keeps host and session apart inside the hash. The same pair always yields
        // the same UUID, and a new session yields a new one.
        val n = "$host\n$session".toByteArray(Charsets.UTF_8)
        return UUID.nameUUIDFromBytes(n).toString()
    }

    /** Is this session's device registration verified and deliverable? */
    fun ready(ctx: Context): Boolean {
        val s = session(ctx) ?: return false
        // The mark stores the binding itself, so a mark left by an earlier session stops counting
        // once the session changes, even if it is never removed.
        return prefs(ctx).getString("ready", null) == binding(s)
    }

    private val net: Constraints
        get() = Constraints.Builder().setRequiredNetworkType(NetworkType.CONNECTED).build()

    /** Ask for a register/refresh. It runs once the network is connected and
     *  retries with exponential backoff otherwise. */
    fun register(ctx: Context, replace: Boolean = false) {
        if (!PushTransport.available) return
        // KEEP leaves a queued registration alone. REPLACE cancels it so a newer token gets sent.
        // Backoff starts at 15 seconds and doubles: 15, 30, 60.
        WorkManager.getInstance(ctx).enqueueUniqueWork(
            "spaces-push-register",
            if (replace) ExistingWorkPolicy.REPLACE else ExistingWorkPolicy.KEEP,
            OneTimeWorkRequestBuilder<PushRegisterWorker>()
                .setConstraints(net)
                .setBackoffCriteria(BackoffPolicy.EXPONENTIAL, 15, TimeUnit.SECONDS)
                .build(),
        )
    }

    /** Token changed: with a session, re-register, replacing any pending
     *  registration. */
    fun tokenChanged(ctx: Context) {
        // Without a session there is nothing to bind, and sign-in is expected to trigger
        // registration.
        if (session(ctx) != null) register(ctx, replace = true)
    }

    /** This account signed out: cancel any pending registration, forget the
     *  local transport token and drop the ready mark. */
    fun signedOut(ctx: Context) {
        if (PushTransport.available) {
            WorkManager.getInstance(ctx).cancelUniqueWork("spaces-push-register")
            PushTransport.forget(ctx)
        }
        // The ready mark is dropped even when the transport is unavailable.
        prefs(ctx).edit().remove("ready").apply()
    }

    /**
     * A push arrived. Without a session, all notifications are cleared.
     * Otherwise validate the binding and expiry against locally held state,
     * then enqueue one unique wake-up. Nothing user-visible is built here
     * beyond a generic notice and route keys — the worker fetches anything
     * richer. A stale/foreign sender is dropped silently.
     */
    fun received(ctx: Context, data: Map<String, String>) {
        val sess = session(ctx)
        // A push with no local session means the account is gone, so stale notifications are
        // removed.
        if (sess == null) { SpacesNotifications.clearAll(ctx); return }
        // A missing binding is null and never matches, so the push is dropped.
        if (data["binding"] != binding(sess)) return
        // A missing or non-numeric expiry becomes 0, which is always in the past, so the push is
        // dropped.
        val exp = data["expires"]?.toLongOrNull() ?: 0L
        if (exp < System.currentTimeMillis()) return
        val kind = data["kind"] ?: return
        when (kind) {
            "probe" -> {
                // Answer the probe bound to this binding.
                WorkManager.getInstance(ctx).enqueue(
                    OneTimeWorkRequestBuilder<PushAckWorker>()
                        .setConstraints(net)
                        .setInputData(workDataOf("binding" to data["binding"], "probe" to data["probe"]))
                        .build(),
                )
            }
            "test" -> {
                // The explicit self-test is the only push that posts a user-
                // visible notification here. Build the notification channels,
                // then post a fixed, content-free line.
                Lang.init(ctx)
                SpacesNotifications.channels(ctx)
                SpacesNotifications.show(
                    ctx, "general", 1980,
                    tr("Push is working"), tr("This phone gets Momentum notifications."),
                    "inbox", 1, tr("Push is working"),
                )
            }
            "message", "call", "group_call", "update", "notice", "lecture", "general" -> {
                // Work is deduplicated by a unique name per kind and event;
                // the worker fetches the record itself.
                val name = if (kind == "message") {
                    // One unique name for all messages: message wake-ups
                    // coalesce into a single pass.
                    "spaces-push-message"
                } else "spaces-push-$kind-${(data["event"] ?: "").take(80)}"
                // The event is capped at 80 characters. When the event is missing, all pushes of
                // that kind share one name.
                val req = OneTimeWorkRequestBuilder<PushHintWorker>()
                    .setConstraints(net)
                    .setInputData(
                        workDataOf(
                            "kind" to kind,
                            "event" to data["event"],
                            "group" to data["group"],
                            "scope" to data["scope"],
                            "org" to data["org"],
                            "expires" to (data["expires"]?.toLongOrNull() ?: 0L),
                        ),
                    )
                    .build()
                // APPEND_OR_REPLACE chains this request behind pending work of the same name, or
                // replaces that work if it failed or was cancelled.
                WorkManager.getInstance(ctx).enqueueUniqueWork(
                    name, ExistingWorkPolicy.APPEND_OR_REPLACE, req,
                )
            }
            else -> Unit
        }
    }

    /** Register the current token for this session. If the session changed
     *  while the request was in flight, the registration is withdrawn again. */
    internal suspend fun registerNow(ctx: Context): Boolean {
        // True means done, so the worker does not retry when there is no session.
        val sess = session(ctx) ?: return true   // nothing to register, done
        val bind = binding(sess)
        val token = PushTransport.token(ctx)
        val body = JSONObject()
            .put("installation", installation(ctx))
            .put("binding", bind)
            .put("token", token)
            .put("projectId", PushTransport.projectId(ctx))
        val response = CoreClient(host).post("/api/push/device", body, sess)
        // Re-check before trusting the response: if this account signed out,
        // undo rather than leave a no-longer-owned registration behind.
        if (session(ctx) != sess) {
            // The revoke is best effort and authenticates with the old session. Its failure is
            // swallowed.
            runCatching {
                val revoke = JSONObject()
                    .put("installation", installation(ctx))
                    .put("remove", true)
                CoreClient(host).post("/api/push/device", revoke, sess)
            }
            // The ready mark is not written for a session that has ended.
            return true
        }
        // Without "ready", the mark waits for a probe acknowledged in ack().
        if (response.optBoolean("ready")) prefs(ctx).edit().putString("ready", bind).apply()
        return true
    }

    /** Prove ownership and freshness back to the relay. */
    internal suspend fun ack(ctx: Context, b: String, probe: String) {
        val sess = session(ctx) ?: return
        // A probe for an earlier session's binding is ignored.
        if (binding(sess) != b) return   // the account changed; nothing to prove
        val body = JSONObject()
            .put("installation", installation(ctx))
            .put("binding", b)
            .put("probe", probe)
        CoreClient(host).post("/api/push/ack", body, sess)
        // If the post throws, this line is not reached and the ready mark stays unset.
        prefs(ctx).edit().putString("ready", b).apply()
    }
}
