package app.momentum.spaces

import androidx.compose.runtime.MutableState
import kotlinx.coroutines.delay

/** Hides the chrome after a short delay, in two-up only. */
private suspend fun hideChromeAfterDelay(
    twoUp: Boolean,
    chrome: MutableState<Boolean>,
) {
    if (twoUp) {
        // Waits 2.5 seconds; cancelling the calling coroutine skips the hide.
        delay(2500)
        chrome.value = false
    }
}
