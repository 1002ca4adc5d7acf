package app.momentum.spaces

import app.momentum.account.Conversation

// Click action for a conversation row: opens that conversation.
internal class OpenConversationAction(
    private val vm: InboxViewModel,
    private val conversation: Conversation,
) : () -> Unit {
    override fun invoke() {
        // Each row needs its own instance, bound to its conversation at construction.
        vm.openConversation(conversation)
    }
}
