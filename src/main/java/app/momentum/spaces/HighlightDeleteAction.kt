/*
 * Callable that, when invoked, records its highlight as pending deletion in shared state.
 */
package app.momentum.spaces

import androidx.compose.runtime.MutableState

import app.momentum.account.Highlight

internal class HighlightDeleteAction(
    private val highlight: Highlight,
    private val deleting: MutableState<Highlight?>,
) : () -> Unit {
    override fun invoke() {
        // Replaces any highlight stored earlier.
        deleting.value = highlight
    }
}
