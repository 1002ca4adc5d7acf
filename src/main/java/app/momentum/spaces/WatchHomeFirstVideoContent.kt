/*
 * Draws one row of a lazy list by index. It looks up the video at that position and shows it as a
 * card, passing the view model and whether that video is the one being previewed.
 */
package app.momentum.spaces

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import app.momentum.account.WatchVideo

class WatchHomeFirstVideoContent(
    private val items: List<WatchVideo>,
    private val vm: WatchViewModel,
    private val previewing: MutableState<String?>
) : @Composable (LazyItemScope, Int) -> Unit {
    @Composable
    override fun invoke(scope: LazyItemScope, index: Int) {
        val video = items[index]
        // Reading previewing.value here makes this row recompose whenever the previewed id
        // changes. The index must be within items, or the lookup throws.
        VideoCard(video, vm, previewing.value == video.id)
    }
}
