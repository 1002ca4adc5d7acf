package app.momentum.spaces

import kotlinx.coroutines.delay

/**
 * [ProfilesRepeatOnLifecycle]'s body: forced activity refresh (joined), then
 * the profile tags load and a further forced refresh every minute.
 */
internal class SocialProfilesPollLoop(
    private val social: SocialViewModel,
    private val profiles: ProfileViewModel,
) {
    suspend fun run() {
        // Each step is joined, so refreshes and tag loads never overlap.
        social.refreshActivity(true).join()
        while (true) {
            profiles.loadTags().join()
            // 60_000 ms is one minute between cycles.
            delay(60_000L)
            social.refreshActivity(true).join()
        }
    }
}
