/*
 * Shows one video in the search results as a row under the watch group, subtitled with its
 * channel's name, so a channel named News reads "News · Watch". A tap runs a WatchAction, which is
 * kept across recompositions until any of its six keys changes; index must lie within items.
 */
package app.momentum.spaces

import android.content.Context
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.remember
import app.momentum.account.WatchVideo

class SearchVideoItem(
    private val items: List<WatchVideo>,
    private val query: MutableState<String>,
    private val context: Context,
    private val close: () -> Unit,
    private val openMode: (String) -> Unit,
    private val watch: WatchViewModel
) {
    @Composable
    operator fun invoke(scope: LazyItemScope, index: Int) {
        val item = items[index]
        Line(
            "watch",
            item.title,
            "${item.channel.name} \u00b7 Watch",
            remember(query, context, close, openMode, watch, item) {
                WatchAction(openMode, watch, item, context, close, query)
            }
        )
    }
}
