/*
 * Callable that writes its index into shared playing state when invoked.
 */
package app.momentum.spaces

import androidx.compose.runtime.MutableState

internal class HighlightPlayingAction(
    private val index: Int,
    private val playing: MutableState<Int?>,
) : () -> Unit {
    override fun invoke() {
        playing.value = index
    }
}
