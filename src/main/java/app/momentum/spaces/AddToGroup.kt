package app.momentum.spaces

import app.momentum.account.Conversation

/** Adds [pick] to [conversation]'s group and stores the group info that comes back. */
internal class AddToGroup(
    private val model: InboxViewModel,
    private val conversation: Conversation,
    private val pick: GroupPick,
) {
    /**
     * If addMember throws, the assignment never runs and the previous group info stays.
     */
    suspend fun run() {
        model.groupInfo = model.client.addMember(conversation.route, model.route(pick))
    }
}
