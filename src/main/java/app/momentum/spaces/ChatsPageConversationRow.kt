/*
 * Draws the conversation at a lazy-list index, with its unread state from the view model and an
 * action to open it; a non-Conversation item fails the cast.
 */
package app.momentum.spaces

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember

import app.momentum.account.Conversation

class ChatsPageConversationRow(
    private val items: List<*>,
    private val vm: InboxViewModel,
) {
    @Composable
    operator fun invoke(scope: LazyItemScope, i: Int) {
        val c = items[i] as Conversation
        val unread = vm.isUnread(c)
        // The action is remembered per view model and conversation, so it is rebuilt only when
        // either changes.
        ConversationRow(c, unread, remember(vm, c) { OpenConversationAction(vm, c) })
    }
}
