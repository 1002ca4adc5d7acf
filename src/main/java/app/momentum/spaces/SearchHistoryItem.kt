/*
 * Passes one history entry to Line with a lambda that copies that entry into query.
 */
package app.momentum.spaces

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.remember

class SearchHistoryItem(
    private val items: List<String>,
    private val query: MutableState<String>
) {
    @Composable
    operator fun invoke(scope: LazyItemScope, index: Int) {
        val item = items[index]
        // Keyed on query and item, so the lambda is recreated only when either changes.
        Line("history", item, null, remember(query, item) { { query.value = item } })
    }
}
