package app.momentum.spaces

import app.momentum.account.TagRequest

/** Approve or remove an incoming tag request. Approving marks the tag on the
 *  matching item; removing drops that item from the list. */
suspend fun ProfileViewModel.answerTagUpdate(approve: Boolean, item: ProfileViewModel.TagItem) {
    try {
        if (approve) client.answerTag(item.tag.id, true) else client.removeTag(item.tag.id)
        val items = tags
        // A list not loaded yet stays null.
        tags = if (items != null) {
            items.mapNotNull {
                if (it.tag.id == item.tag.id) {
                    // Approving keeps the item but marks its tag approved; removing returns null so
                    // mapNotNull drops it.
                    if (approve) it.copy(tag = it.tag.copy(approved = true)) else null
                } else it
            }
        } else { items }
        notice(if (approve) "It's on your profile's Tagged tab." else "Tag removed.")
        val uid = myId
        // Reload the tagged tab only when our own id is known.
        if (uid != null) social.loadProfile(uid, "tagged", force = true)
    } catch (e: Exception) {
        notice("Couldn't update: ${handle(e)}")
    }
}
