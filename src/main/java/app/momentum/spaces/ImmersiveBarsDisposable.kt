package app.momentum.spaces

import androidx.compose.runtime.DisposableEffectResult
import androidx.core.view.WindowInsetsControllerCompat

/** Resets the status-bar icon appearance to match the theme when the immersive surface leaves. */
private class ImmersiveBarsDisposable(private val bars: WindowInsetsControllerCompat?, private val dark: Boolean) :
    DisposableEffectResult {
    override fun dispose() {
        // Dark icons (a light appearance) only when the theme isn't dark; with no controller
        // nothing changes.
        bars?.isAppearanceLightStatusBars = !dark
    }
}
