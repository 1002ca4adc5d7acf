/*
 * Returns a lazy-list item lambda that renders the conversation at each index as a
 * ConversationRow, with its unread state taken from the view model.
 */
package app.momentum.spaces

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember

import app.momentum.account.Conversation

/**
 * The index must be within items; the action is remembered per vm and item pair.
 */
fun uniGroupsItemContent(
    items: List<Conversation>,
    vm: InboxViewModel,
): @Composable LazyItemScope.(Int) -> Unit = { index ->
    val item = items[index]
    val unread = vm.isUnread(item)
    val onMoreAction = remember(vm, item) { UniGroupsScreenOpenConversation(vm, item) }
    ConversationRow(item, unread, onMoreAction)
}
