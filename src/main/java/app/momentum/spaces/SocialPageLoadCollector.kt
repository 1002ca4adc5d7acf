/*
 * Requests more items of its kind when an emitted index nears the list's end.
 */
package app.momentum.spaces

import androidx.compose.foundation.lazy.LazyListState

import kotlinx.coroutines.flow.FlowCollector

internal class SocialPageLoadCollector(
    private val list: LazyListState,
    private val vm: SocialViewModel,
    private val kind: String,
) : FlowCollector<Int> {
    override suspend fun emit(v: Int) {
        // With 40 items, index 37 or higher triggers.
        if (v >= list.layoutInfo.totalItemsCount - 3) vm.loadMore(kind)
    }
}
