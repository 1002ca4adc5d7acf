/*
 * Draws one saved place as a row in a rounded box filled with the surface colour; tapping the row
 * makes that place the view model's selection.
 */
package app.momentum.spaces

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.unit.dp
import app.momentum.account.Place
import app.momentum.design.MomentumTokens

private class SavedPlacesItem(
    private val items: List<Place>,
    private val t: MomentumTokens,
    private val vm: MapsViewModel,
) {
    @Composable
    operator fun invoke(scope: LazyItemScope, index: Int) {
        val place = items[index]
        // Clip comes before background, so the fill takes the rounded corners.
        Box(
            Modifier
                .clip(RoundedCornerShape(20.dp))
                .background(t.surface),
        ) {
            // Unlike the map page row, a tap here does not clear focus.
            PlaceRow(place) { vm.selected = place }
        }
    }
}
