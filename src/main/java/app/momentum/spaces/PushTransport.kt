package app.momentum.spaces

import android.content.Context
import com.google.firebase.FirebaseApp
import com.google.firebase.messaging.FirebaseMessaging
import kotlin.coroutines.resume
import kotlin.coroutines.resumeWithException
import kotlinx.coroutines.suspendCancellableCoroutine

/**
 * Firebase Cloud Messaging transport.
 *
 * [forget] only clears this device's *token*: a transport knows delivery, not domains.
 */
object PushTransport {
    /**
     * Always true here; availability is checked per call through app().
     */
    val available: Boolean
        get() = true

    /**
     * Reuses an existing Firebase app or initialises one; any failure becomes null, which callers
     * treat as unavailable.
     */
    private fun app(ctx: Context): FirebaseApp? = runCatching {
        FirebaseApp.getApps(ctx).firstOrNull() ?: FirebaseApp.initializeApp(ctx)
    }.getOrNull()

    /** This Firebase project's id, or empty when Firebase isn't available. */
    fun projectId(ctx: Context): String = app(ctx)?.options?.projectId.orEmpty()

    /** This device's current FCM token. Needs Google Play services; callers handle failure. */
    suspend fun token(ctx: Context): String {
        if (app(ctx) == null) {
            throw IllegalStateException("Firebase isn't set up in this build.")
        }
        // The listener resumes exactly once; cancelling the coroutine does not cancel the
        // underlying token task.
        return suspendCancellableCoroutine { cont ->
            FirebaseMessaging.getInstance().token.addOnCompleteListener { task ->
                val tok = if (task.isSuccessful) task.result else null
                // A successful task with a blank token is still treated as a failure.
                if (task.isSuccessful && !tok.isNullOrBlank()) cont.resume(tok)
                else cont.resumeWithException(task.exception ?: IllegalStateException("No push token"))
            }
        }
    }

    /** Best-effort: delete the local FCM token. */
    fun forget(ctx: Context) {
        if (app(ctx) == null) return
        // The returned task is not awaited, and any thrown error is dropped.
        runCatching { FirebaseMessaging.getInstance().deleteToken() }
    }
}
