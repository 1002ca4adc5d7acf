/*
 * Cleanup for a player effect. It acts only when full is true: it hands screen orientation back to
 * the system and shows the system bars again.
 */
package app.momentum.spaces

import android.app.Activity
import android.content.pm.ActivityInfo
import androidx.compose.runtime.DisposableEffectResult
import androidx.core.view.WindowInsetsCompat
import androidx.core.view.WindowInsetsControllerCompat

class WatchPlayerScreenDispose(
    private val full: Boolean,
    private val activity: Activity?,
    private val bars: WindowInsetsControllerCompat?
) : DisposableEffectResult {
    override fun dispose() {
        // When full is false, dispose does nothing. A null activity or a null bars controller
        // skips only its own step.
        if (full) {
            // SCREEN_ORIENTATION_UNSPECIFIED drops any fixed orientation, so the system chooses
            // one again.
            activity?.requestedOrientation = ActivityInfo.SCREEN_ORIENTATION_UNSPECIFIED
            bars?.show(WindowInsetsCompat.Type.systemBars())
        }
    }
}
