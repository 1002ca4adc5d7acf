package app.momentum.spaces

import kotlinx.coroutines.delay

/**
 * [CallsRepeatOnLifecycle]'s body: one immediate poll, then one every 1.5 s.
 */
internal class CallsPollLoop(
    private val calls: CallsViewModel,
) {
    suspend fun run() {
        calls.poll()
        while (true) {
            // The delay starts after poll() returns, so cycles are 1.5 s apart plus poll time.
            delay(1500L)
            calls.poll()
        }
    }
}
