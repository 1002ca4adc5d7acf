package app.momentum.spaces.camera

import androidx.compose.runtime.DisposableEffectResult

/** Puts the bars back into dark-background mode when disposed. */
class PermissionAskDisposable : DisposableEffectResult {
    /**
     * This runs on every disposal, so the bars return to dark mode on any exit.
     */
    override fun dispose() {
        CameraBars.onDark = true
    }
}
