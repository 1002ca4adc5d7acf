package app.momentum.spaces

import android.content.Context
import androidx.compose.runtime.MutableState
import app.momentum.account.Conversation

// Click action for a chat search result: keeps the query as a recent search, closes search and
// opens the conversation.
internal class ChatAction(
    private val inbox: InboxViewModel,
    private val conversation: Conversation,
    private val context: Context,
    private val close: () -> Unit,
    private val query: MutableState<String>,
) : () -> Unit {
    override fun invoke() {
        searchScreenDone(context, close, query.value) { inbox.openConversation(conversation) }
    }
}
