/*
 * Renders one lazy-list row for a tool search result. It picks the tool at the given index,
 * applies tr to its title and subtitle, and passes them with a SearchToolDone click action to
 * Line.
 */
package app.momentum.spaces

import android.content.Context
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.remember
import app.momentum.design.tr

/** Row for a built-in tool result. */
private class SearchToolItem(
    private val items: List<StudentTools.Tool>,
    private val query: MutableState<String>,
    private val context: Context,
    private val close: () -> Unit,
    private val toolsVm: ToolsViewModel,
) {
    @Composable
    operator fun invoke(scope: LazyItemScope, index: Int) {
        // The index must lie within items, or this lookup throws.
        val tool = items[index]
        val title = tool.title.tr()
        val subtitle = tool.subtitle.tr()
        // Recompositions reuse the same action until any of the five keys changes.
        val onClick = remember(query, context, close, toolsVm, tool) {
            SearchToolDone(toolsVm, tool, context, close, query)
        }
        Line("widgets", title, subtitle, onClick)
    }
}
