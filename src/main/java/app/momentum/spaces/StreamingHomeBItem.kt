/*
 * Renders the list entry at an index as a title tile.
 */
package app.momentum.spaces

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable

import app.momentum.account.StreamTitle

class StreamingHomeBItem(
    private val items: List<Any?>,
    private val vm: StreamingViewModel,
) : @Composable (LazyItemScope, Int) -> Unit {
    @Composable
    override fun invoke(scope: LazyItemScope, index: Int) {
        // Items passed here must all be StreamTitle values; any other type throws
        // ClassCastException.
        val title = items[index] as StreamTitle
        TitleTile(vm, title)
    }
}
