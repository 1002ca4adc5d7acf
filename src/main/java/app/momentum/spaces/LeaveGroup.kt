package app.momentum.spaces

import app.momentum.account.Conversation

/** Leaves [conversation]'s group, then clears the group info and closes. */
internal class LeaveGroup(
    private val model: InboxViewModel,
    private val conversation: Conversation,
    private val done: () -> Unit,
) {
    suspend fun run() {
        // If leaving throws, done(), clearing the group info and closing are all skipped.
        model.client.leaveGroup(conversation.route)
        done()
        model.groupInfo = null
        model.close()
    }
}
