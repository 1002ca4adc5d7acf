package app.momentum.spaces

import app.momentum.account.ActivityItem
import app.momentum.account.Post

// Activity items grouped by the post they concern.
internal data class ActivityGroup(val post: Post, val reply: Boolean, val people: List<ActivityItem>) {
    /**
     * Throws if people is empty, so every group needs an item.
     */
    val at get() = people.first().at   // time of the first item in the group
}
