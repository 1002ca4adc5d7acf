/*
 * Dismisses the reel actions: any tap in the attached pointer area writes false into the shared
 * open state.
 */
package app.momentum.spaces

import androidx.compose.foundation.gestures.detectTapGestures
import androidx.compose.runtime.MutableState
import androidx.compose.ui.input.pointer.PointerInputEventHandler
import androidx.compose.ui.input.pointer.PointerInputScope

internal class ReelActionsTapHandler(
    private val openDelegate: MutableState<Boolean>,
) : PointerInputEventHandler {
    override suspend fun PointerInputScope.invoke() {
        // A tap only clears the flag; this handler never sets it back to true.
        detectTapGestures(onTap = { openDelegate.value = false })
    }
}
