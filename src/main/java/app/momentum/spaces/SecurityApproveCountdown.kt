package app.momentum.spaces

import android.os.SystemClock
import androidx.compose.runtime.MutableLongState
import kotlinx.coroutines.delay

/** Counts the offer down to its deadline, updating the time left once a second. */
internal suspend fun approveCountdown(state: Approve, left: MutableLongState) {
    // The loop stops once the time left reaches zero or below. `state` must be `Approve.Choose`,
    // or the cast throws.
    while (left.longValue > 0) {
        delay(1000)
        left.longValue = (state as Approve.Choose).deadline - SystemClock.elapsedRealtime()
    }
}
