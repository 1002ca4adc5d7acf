/*
 * Renders one row of the class picker's lazy list, implemented as a composable function object
 * that the list calls with its item scope and row index. The index selects a class from items, and
 * its id is compared with selected to choose the text colour. A click then updates the two shared
 * states: it sets openState to false and empties queryState. Those states are owned by whoever
 * constructs this object.
 */
package app.momentum.spaces

import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.unit.dp
import app.momentum.account.UniClass
import app.momentum.design.MomentumTokens

/**
 * Row content of the class picker list: shows a class name, highlighted when selected,
 * and on click picks it, closes the picker and clears the query.
 */
class ClassPickerItem(
    private val items: List<UniClass>,
    private val selected: String?,
    private val tokens: MomentumTokens,
    private val pick: (UniClass) -> Unit,
    private val openState: MutableState<Boolean>,
    private val queryState: MutableState<String>,
) : @Composable ((LazyItemScope, Int) -> Unit) {
    @Composable
    override fun invoke(scope: LazyItemScope, index: Int) {
        // The index is expected to lie in 0 until items.size. Any other value makes the list
        // access throw.
        val uc = items[index]
        Text(
            text = uc.name,
            color = if (uc.id == selected) tokens.selected else tokens.text,
            style = MaterialTheme.typography.bodyLarge,
            modifier = Modifier.fillMaxWidth().clip(RoundedCornerShape(10.dp)).clickable {
                // pick receives the class before the picker closes and the query is cleared, so it
                // runs while both states still hold their old values.
                pick(uc)
                openState.value = false
                queryState.value = ""
            }.padding(horizontal = 8.dp, vertical = 12.dp),
        )
    }
}
