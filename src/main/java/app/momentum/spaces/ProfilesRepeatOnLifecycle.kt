package app.momentum.spaces

import androidx.lifecycle.Lifecycle
import androidx.lifecycle.repeatOnLifecycle

/**
 * Runs [SocialProfilesPollLoop] only while the UI is on screen (STARTED):
 * it stops in background and restarts on return. Fields bound at construction.
 */
internal class ProfilesRepeatOnLifecycle(
    private val lifecycle: Lifecycle,
    private val social: SocialViewModel,
    private val profiles: ProfileViewModel,
) {
    suspend fun run() {
        // Suspends until DESTROYED; dropping below STARTED cancels the block, and returning
        // relaunches it, starting again with a forced refresh.
        lifecycle.repeatOnLifecycle(Lifecycle.State.STARTED) {
            SocialProfilesPollLoop(social, profiles).run()
        }
    }
}
