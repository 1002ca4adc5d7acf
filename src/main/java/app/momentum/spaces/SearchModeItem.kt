/*
 * Draws one tappable row for a search-result mode in a lazy list, picked by index from a fixed
 * list. Its invoke reads the mode, builds a click handler through SearchScreenModeClick, and lays
 * out an icon beside a title and a one-line subtitle. A tap calls the open callback, then the
 * close callback, then empties the shared query state, in that order.
 */
package app.momentum.spaces

import android.content.Context
import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import app.momentum.design.MomentumTokens
import app.momentum.design.RoleIcon

// Opens the chosen mode, closes the search and clears the query.
private fun SearchScreenModeClick(
    onTarget: (SpaceMode) -> Unit,
    spaceMode: SpaceMode,
    context: Context,
    close: () -> Unit,
    query: MutableState<String>
) = {
    onTarget(spaceMode)
    close()
    query.value = ""
}

class SearchModeItem(
    private val items: List<SpaceMode>,
    private val tokens: MomentumTokens,
    private val query: MutableState<String>,
    private val context: Context,
    private val close: () -> Unit,
    private val openMode: (SpaceMode) -> Unit
) {
    @Composable
    operator fun invoke(
        scope: LazyItemScope,
        index: Int
    ) {
        // index must lie in 0 until items.size; any other value throws.
        val mode = items[index]
        // Keyed on every captured value, so the handler is kept across recompositions and rebuilt
        // only when one of those values changes.
        val onClick = remember(query, context, close, openMode, mode) {
            SearchScreenModeClick(openMode, mode, context, close, query)
        }
        // Clip comes before background and clickable, so the fill and the press indication both
        // follow the 14dp rounded corners; heightIn keeps the row at least 56dp tall.
        Row(
            modifier = Modifier
                .fillMaxWidth()
                .clip(RoundedCornerShape(14.dp))
                .background(tokens.surface)
                .clickable(onClick = onClick)
                .heightIn(min = 56.dp)
                .padding(horizontal = 14.dp),
            verticalAlignment = Alignment.CenterVertically
        ) {
            RoleIcon(mode.id, null, tint = tokens.selected, size = 22.dp)
            Column(modifier = Modifier.padding(start = 12.dp)) {
                Text(text = mode.title, color = tokens.text, style = MaterialTheme.typography.titleSmall)
                // The subtitle is cut to one line with an ellipsis, so long text cannot make the
                // row taller.
                Text(text = mode.subtitle, color = tokens.muted, maxLines = 1, overflow = TextOverflow.Ellipsis, style = MaterialTheme.typography.bodySmall)
            }
        }
    }
}
