package app.momentum.spaces.reels

import app.momentum.spaces.SocialViewModel
import kotlinx.coroutines.delay

/** Clear the reel studio after a short delay, unless it was opened again meanwhile. */
internal suspend fun SocialViewModel.closeReelStudioAfterDelay(vm: ReelStudioViewModel) {
    // A reopen within 300 ms keeps the studio, because open is checked after the wait.
    delay(300)
    if (!vm.open) reelStudio = null
}
