/*
 * Toggles the shared open-class state: when shown it clears to an empty string, otherwise it
 * stores this class's id.
 */
package app.momentum.spaces

import androidx.compose.runtime.MutableState
import app.momentum.account.UniClass

internal class ToggleOpenClass(private val shown: Boolean, private val uniClass: UniClass, private val openState: MutableState<String>) : () -> Unit {
    override fun invoke() {
        openState.value = if (shown) "" else uniClass.id
    }
}
