/*
 * Draws one pill-shaped search tab for the lazy item at index i, taking its id and label from
 * items. The label is shown through tr, and tapping the pill writes the id to tab.
 * Colours and the semantic selected flag both follow whether that value currently equals the id.
 */
package app.momentum.spaces

import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.semantics.Role
import androidx.compose.ui.semantics.selected
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.unit.dp
import app.momentum.design.MomentumTokens
import app.momentum.design.tr

private class SearchTabContent(
    private val items: List<Pair<String, String>>,
    private val tokens: MomentumTokens,
    private val tab: MutableState<String>,
) {
  @Composable
  operator fun invoke(scope: LazyItemScope, i: Int) {
    // Each entry is (id, label): the id is stored and compared, and the label is only displayed.
    val (id, label) = items[i]
    // For example, with ids a and b and tab equal to a, only the first pill gets
    // onAction text on the selected background.
    val sel = tab.value == id
    Text(
        text = label.tr(),
        style = MaterialTheme.typography.labelLarge,
        color = if (sel) tokens.onAction else tokens.text,
        modifier =
            Modifier.clip(RoundedCornerShape(50))
                .background(if (sel) tokens.selected else tokens.raised)
                .clickable(role = Role.Tab) { tab.value = id }
                .semantics(mergeDescendants = false) {
                  // Gives accessibility services the same sel flag that drives the colours, so the
                  // Tab role reports which pill is chosen.
                  selected = sel
                }
                .heightIn(min = 40.dp)
                .padding(horizontal = 14.dp, vertical = 10.dp),
    )
  }
}
