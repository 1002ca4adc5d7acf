package app.momentum.spaces

import app.momentum.account.Conversation
import app.momentum.account.GroupMember

// remove a member from the group, then adopt the group shape the core returns.
internal suspend fun removeFromGroup(model: InboxViewModel, c: Conversation, m: GroupMember) {
    val next = model.client.removeMember(c.route, m.route)
    // Adopt the group state the core returns instead of editing locally.
    model.groupInfo = next
}
