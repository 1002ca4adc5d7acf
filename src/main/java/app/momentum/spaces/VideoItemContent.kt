/*
 * Renders one lazy-list row by looking up the video at index i in items and drawing its VideoCard
 * with the shared view model.
 */
package app.momentum.spaces

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable

import app.momentum.account.WatchVideo

internal class VideoItemContent(private val items: List<WatchVideo>, private val vm: WatchViewModel) {
    @Composable
    operator fun invoke(scope: LazyItemScope, i: Int) {
        val v = items[i]
        VideoCard(v, vm)
    }
}
