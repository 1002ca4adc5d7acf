/*
 * Suspends before a repeat password-reset check, but the first call on a shared ref only arms it
 * and returns without waiting or checking.
 */
package app.momentum.spaces

import androidx.compose.runtime.MutableState
import app.momentum.account.AccountRightsClient
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.delay
import kotlin.jvm.internal.Ref

internal suspend fun passwordResetCheckDelay(
    scope: CoroutineScope,
    first: Ref.BooleanRef,
    checking: MutableState<Boolean>,
    still: MutableState<Boolean>,
    client: AccountRightsClient,
    onSignOut: (String) -> Unit,
) {
    // The first pass only clears the flag; later passes wait briefly, then check.
    if (first.element) {
        first.element = false
    } else {
        // A cancellable 400 ms pause, so cancelling the caller here skips the check.
        delay(400L)
        checkPasswordReset(scope, checking, still, client, onSignOut, true)
    }
}
