package app.momentum.spaces

import androidx.compose.runtime.DisposableEffectResult

/** Clears the shell-wide share state when the social sheets leave composition. */
internal class SocialSheetsDisposable : DisposableEffectResult {
    override fun dispose() {
        // Both reset together, so no pending share request outlives the sheets.
        MomentumShare.shellActive = false
        MomentumShare.request = null
    }
}
