/*
 * Closes the loaded PDF book on disposal; a failed load closes nothing.
 */
package app.momentum.spaces

import androidx.compose.runtime.DisposableEffectResult

internal class PdfBookDisposable(private val value: Result<PdfBook>) : DisposableEffectResult {
    override fun dispose() {
        value.getOrNull()?.close()
    }
}
