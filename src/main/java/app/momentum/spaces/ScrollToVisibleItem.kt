package app.momentum.spaces

import androidx.compose.foundation.lazy.LazyListState
import app.momentum.account.ChatMessage

/**
 * index must be within visible; e.g. 5 messages, index 0 scrolls to item 4.
 */
internal suspend fun scrollToVisibleItem(state: LazyListState, visible: List<ChatMessage>, index: Int) {
    // The list is laid out in reverse, so position i in `visible` sits at list index (last - i).
    state.animateScrollToItem(visible.size - 1 - index)
}
