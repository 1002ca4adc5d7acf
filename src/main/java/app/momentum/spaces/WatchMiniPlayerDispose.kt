/*
 * Cleanup for a disposable effect. It marks Pip as not eligible and clears its control, then calls
 * Pip.update with the activity, which may be null.
 */
package app.momentum.spaces

import android.app.Activity
import androidx.compose.runtime.DisposableEffectResult

class WatchMiniPlayerDispose(
    private val activity: Activity?
) : DisposableEffectResult {
    override fun dispose() {
        Pip.eligible = false
        Pip.control = null
        Pip.update(activity)
    }
}
