/*
 * Draws one row of a lazy thread list from the message at the given index. The message's merge key
 * is used to look up the quoted message, the reactions and the user's own reaction in
 * `ThreadExtras`. Each callback is an action object wrapped in `remember`, so it is rebuilt only
 * when its keys change. Preview requests and pending removals go out through the shared `viewing`
 * and `removing` states.
 */
package app.momentum.spaces

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.foundation.lazy.LazyListState
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.remember

import app.momentum.account.ChatMessage
import app.momentum.account.Conversation
import app.momentum.account.MessageMerge
import app.momentum.account.UniGroup
import app.momentum.design.tr

import kotlinx.coroutines.CoroutineScope

// Renders one thread message: resolves the quoted message and its author, and wires
// file preview, pin/remove, jumping to the quote, reactions and the trailing action.
private class ThreadItemContent(
    private val items: List<ChatMessage>,
    private val extras: ThreadExtras,
    private val conversation: Conversation,
    private val vm: InboxViewModel,
    private val preview: FilePreviewViewModel,
    private val uniInfo: UniGroup?,
    private val byKey: Map<String, ChatMessage>,
    private val viewing: MutableState<FilePreviewRequest?>,
    private val removing: MutableState<ChatMessage?>,
    private val visible: List<ChatMessage>,
    private val quoteScope: CoroutineScope,
    private val list: LazyListState,
) {
    /**
     * Because this is an `operator` invoke, an instance can be called like a function with the
     * item scope and an index, which must be valid for `items`.
     */
    @Composable
    operator fun invoke(scope: LazyItemScope, i: Int) {
        val message = items[i]
        val k = MessageMerge.key(message)
        // This is null when `replies` has no entry for the key or `byKey` lacks the referenced
        // message; then the quote label and quote action are null too.
        val quoted = extras.replies[k]?.let { byKey[it] }
        // `UniBubble` is built only when `uniInfo` is non-null. The quote label is "You" for the
        // user's own messages, else `senderName`, else the conversation title.
        Bubble(
            message,
            conversation.isGroup,
            conversation.title,
            vm,
            remember(preview, conversation, scope) { ThreadPreviewClick(preview, conversation, scope, viewing) },
            uniInfo?.let { u ->
                UniBubble(
                    u.canPin,
                    u.canRemove,
                    remember(vm, message) { ThreadPinAction(vm, message) },
                    remember(message) { ThreadRemoveAction(message, removing) },
                )
            },
            BubbleExtras(
                quoted?.let { if (it.fromMe) tr("You") else it.senderName ?: conversation.title },
                quoted?.let { remember(visible, it, quoteScope, list) { ThreadQuoteAction(visible, quoteScope, it, list) } },
                extras.reactions[k].orEmpty(),
                extras.mine[k],
                remember(vm, message) { ThreadReactAction(vm, message) },
            ),
            remember(vm, message) { ThreadDeleteAction(vm, message) },
        )
    }
}
