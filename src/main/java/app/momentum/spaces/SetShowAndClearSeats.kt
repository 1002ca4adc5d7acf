/*
 * Callable that switches the view model to the given show and empties its seat set.
 */
package app.momentum.spaces

import app.momentum.account.Show

private class SetShowAndClearSeats(
    private val vm: StreamingViewModel,
    private val s: Show,
) : () -> Unit {
    override fun invoke() {
        vm.showId = s.id
        vm.seats = emptySet()
    }
}
