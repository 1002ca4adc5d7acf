package app.momentum.spaces

import androidx.lifecycle.Lifecycle
import androidx.lifecycle.repeatOnLifecycle

/**
 * Runs [CallsPollLoop] while the screen is STARTED; it is cancelled while
 * STOPPED, so no background polling.
 */
internal class CallsRepeatOnLifecycle(
    private val lifecycle: Lifecycle,
    private val calls: CallsViewModel,
) {
    suspend fun run() {
        lifecycle.repeatOnLifecycle(Lifecycle.State.STARTED) {
            // A new loop on every restart means returning to the screen polls at once instead of
            // waiting 1.5 s.
            CallsPollLoop(calls).run()
        }
    }
}
