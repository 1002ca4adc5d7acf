/*
 * Builds a callback that scrolls the chat list to a quoted message, finding it among the visible
 * messages by matching MessageMerge keys.
 */
package app.momentum.spaces

import androidx.compose.foundation.lazy.LazyListState
import app.momentum.account.ChatMessage
import app.momentum.account.MessageMerge
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

/**
 * If no visible message has the quoted key, the callback does nothing; scrollToVisibleItem
 * converts the index for the reversed list.
 */
private fun QuoteScroll(
    visible: List<ChatMessage>,
    quoteScope: CoroutineScope,
    tm: ChatMessage,
    list: LazyListState,
): () -> Unit = {
    val idx = visible.indexOfFirst { MessageMerge.key(it) == MessageMerge.key(tm) }
    if (idx >= 0) quoteScope.launch { scrollToVisibleItem(list, visible, idx) }
}
