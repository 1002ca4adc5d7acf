package app.momentum.spaces

import kotlinx.coroutines.delay

/**
 * Refreshes the view model every five minutes for as long as the calling
 * coroutine stays active.
 */
internal suspend fun refreshPeriodically(vm: SecurityViewModel) {
    while (true) {
        // The first refresh comes five minutes after start. Cancelling the coroutine ends the loop
        // at this delay.
        delay(300_000L)
        vm.refresh(true)
    }
}
