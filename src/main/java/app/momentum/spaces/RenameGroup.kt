package app.momentum.spaces

import app.momentum.account.Conversation

// rename the group, adopt the committed shape, then update the open header and the
// matching roster entry with the new name.
internal suspend fun renameGroup(model: InboxViewModel, c: Conversation, name: String) {
    val next = model.client.renameGroup(c.route, name)
    model.groupInfo = next
    // Header and roster both take the core's returned name, not the requested string.
    model.open = c.copy(title = next.name)
    model.conversations = model.conversations.map {
        if (it.isGroup && it.route == c.route) it.copy(title = next.name) else it
    }
}
