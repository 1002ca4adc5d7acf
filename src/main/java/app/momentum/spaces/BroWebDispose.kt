/*
 * Asks the controller to save its state when the Compose effect is disposed.
 */
package app.momentum.spaces

import androidx.compose.runtime.DisposableEffectResult

internal class BroWebDispose(val bro: BroController) : DisposableEffectResult {
    override fun dispose() = bro.saveState()
}
