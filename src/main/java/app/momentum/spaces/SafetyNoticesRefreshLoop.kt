package app.momentum.spaces

import app.momentum.account.SafetyClient

import kotlinx.coroutines.delay

/**
 * Refreshes [SafetyNotices] once a minute, waiting a minute before the
 * first refresh. Runs until its coroutine is cancelled.
 */
internal suspend fun safetyNoticesRefreshLoop(client: SafetyClient) {
    while (true) {
        delay(60_000L)
        // Any exception thrown here ends the loop, and nothing retries it.
        SafetyNotices.refresh(client)
    }
}
