/*
 * Runs push registration as a background job and turns its outcome into a WorkManager result:
 * success ends the work, and retry schedules it again.
 */
package app.momentum.spaces

import android.content.Context
import androidx.work.CoroutineWorker
import androidx.work.WorkerParameters
import app.momentum.account.CoreError
import java.util.concurrent.CancellationException

/**
 * Retries Spaces push-route registration in the background, giving up on errors a retry
 * cannot fix.
 */
class PushRegisterWorker(ctx: Context, params: WorkerParameters) : CoroutineWorker(ctx, params) {
    override suspend fun doWork(): Result = try {
        MomentumPush.registerNow(applicationContext)
        Result.success()
    } catch (e: CoreError) {
        // These errors end the job as success, so it stops. Any other CoreError retries with no
        // attempt cap.
        if (e.unauthorized || e.status == 409 || e.status == 503 || e.status == 400) Result.success()
        else Result.retry()
    } catch (ce: CancellationException) {
        throw ce
    } catch (_: Exception) {
        // runAttemptCount starts at 0, so unexpected failures retry on runs 0–5 and stop on the
        // seventh run.
        if (runAttemptCount < 6) Result.retry() else Result.success()
    }
}
