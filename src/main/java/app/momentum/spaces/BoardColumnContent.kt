/*
 * Builds one board column's lazy list: a TaskCard for each task, keyed by its record id, or a
 * single muted placeholder line when the column has no tasks.
 */
package app.momentum.spaces

import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyListScope
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp

import app.momentum.design.MomentumTokens
import app.momentum.design.tr

private class BoardColumnContent(
    private val col: List<BoardTask>,
    private val ws: WorkspaceViewModel,
    private val names: Map<String, String>,
    private val status: String,
    private val tokens: MomentumTokens,
) : (LazyListScope) -> Unit {
    override fun invoke(scope: LazyListScope) {
        // Record ids serve as item keys, so they must be unique within a column, as Compose lazy
        // lists require.
        scope.items(
            count = col.size,
            key = { col[it].record.id },
            contentType = { null },
        ) { index ->
            col[index].let { t -> TaskCard(t, ws, names) }
        }
        // Only the status "done" gets the finished-tasks hint; every other status, including
        // unknown ones, shows the generic text.
        if (col.isEmpty()) {
            scope.item {
                Text(
                    tr(
                        if (status == "done") "Finished tasks land here."
                        else "Nothing here."
                    ),
                    modifier = Modifier.padding(8.dp),
                    color = tokens.muted,
                    style = MaterialTheme.typography.bodySmall,
                )
            }
        }
    }
}
