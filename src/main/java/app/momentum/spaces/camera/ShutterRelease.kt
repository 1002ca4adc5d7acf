/*
 * Suspends until the press is released or cancelled, then ends an active hold once by clearing the
 * flag.
 */
package app.momentum.spaces.camera

import androidx.compose.foundation.gestures.PressGestureScope
import androidx.compose.runtime.MutableState

internal suspend fun PressGestureScope.awaitShutterRelease(onHoldEnd: () -> Unit, held: MutableState<Boolean>) {
    tryAwaitRelease()
    if (held.value) {
        held.value = false; onHoldEnd()
    }
}
