/*
 * Lazy-list item content that looks up the video at the given index and shows it as a card with
 * the view model. No preview flag is passed.
 */
package app.momentum.spaces

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import app.momentum.account.WatchVideo

class WatchPlayerUpNextContent(
    private val items: List<WatchVideo>,
    private val vm: WatchViewModel
) : @Composable (LazyItemScope, Int) -> Unit {
    @Composable
    override fun invoke(scope: LazyItemScope, index: Int) {
        val video = items[index]
        VideoCard(video, vm)
    }
}
