package app.momentum.spaces

import android.content.Context
import androidx.work.CoroutineWorker
import androidx.work.WorkerParameters
import app.momentum.account.CoreError
import java.util.concurrent.CancellationException

/** Acknowledges a received push (binding, probe) in the background. Offline
 *  and unexpected failures are retried while fewer than 5 attempts have run. */
class PushAckWorker(
    ctx: Context,
    params: WorkerParameters,
) : CoroutineWorker(ctx, params) {
    override suspend fun doWork(): Result {
        // Missing input cannot be acknowledged, so it ends as success rather than retrying.
        val binding = inputData.getString("binding") ?: return Result.success()
        val probe = inputData.getString("probe") ?: return Result.success()
        return try {
            MomentumPush.ack(applicationContext, binding, probe)
            Result.success()
        } catch (e: CoreError) {
            // Only offline errors retry; other core errors end as success so work stops.
            if (e.offline && runAttemptCount < 5) Result.retry() else Result.success()
        } catch (c: CancellationException) {
            // Cancellation is rethrown so it is not reported as success.
            throw c
        } catch (e: Exception) {
            // Unexpected failures retry on attempts 0 to 4, then give up.
            if (runAttemptCount < 5) Result.retry() else Result.success()
        }
    }
}
