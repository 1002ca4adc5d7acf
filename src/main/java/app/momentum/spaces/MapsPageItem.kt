package app.momentum.spaces

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import androidx.compose.ui.focus.FocusManager
import app.momentum.account.Place

/** One place row on the map page; tapping it selects the place and clears focus. */
private class MapsPageItem(
    private val items: List<Place>,
    private val vm: MapsViewModel,
    private val focus: FocusManager,
) {
    @Composable
    operator fun invoke(scope: LazyItemScope, index: Int) {
        // The index must be valid for items; the lazy item scope is unused.
        val place = items[index]
        PlaceRow(place) {
            // The place is selected first, then focus is cleared.
            vm.selected = place
            focus.clearFocus()
        }
    }
}
