package app.momentum.spaces

import app.momentum.account.Conversation

/** Fetches [conversation]'s group info into the model. */
internal class LoadGroup(
    private val model: InboxViewModel,
    private val conversation: Conversation,
) {
    suspend fun run() {
        // A throwing fetch propagates and keeps the earlier group info in the model.
        model.groupInfo = model.client.group(conversation.route)
    }
}
