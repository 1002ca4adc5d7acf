package app.momentum.spaces

import androidx.compose.runtime.MutableState

/**
 * Sets the shared editing value to this row's index k.
 */
internal class BooksBatchEditAction(private val k: Int, private val editing: MutableState<Int?>) : () -> Unit {
    override fun invoke() {
        editing.value = k
    }
}
