/*
 * Draws one conversation as a row of the search results under the chats group, labelled Group or
 * Chat, for the conversation at index, which must lie within items. Its tap runs a ChatAction,
 * which is rebuilt only when the query, context, close callback, inbox or conversation changes.
 */
package app.momentum.spaces

import android.content.Context
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.remember
import app.momentum.account.Conversation

class SearchChatItem(
    private val items: List<Conversation>,
    private val query: MutableState<String>,
    private val context: Context,
    private val close: () -> Unit,
    private val inbox: InboxViewModel
) {
    @Composable
    operator fun invoke(scope: LazyItemScope, index: Int) {
        val item = items[index]
        Line(
            "chats",
            item.title,
            if (item.isGroup) "Group" else "Chat",
            remember(query, context, close, inbox, item) {
                ChatAction(inbox, item, context, close, query)
            }
        )
    }
}
