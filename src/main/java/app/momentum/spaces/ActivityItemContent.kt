/*
 * Renders one activity row: it casts the list entry to an ActivityGroup and builds a remembered
 * action that opens that group's post.
 */
package app.momentum.spaces

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember

@Composable
private fun ActivityItemContent(
    scope: LazyItemScope,
    i: Int,
    items: List<Any?>,
    title: String,
    social: SocialViewModel,
    open: (Any?) -> Unit,
    profiles: ProfileViewModel,
) {
    // Throws if the entry at index i is not an ActivityGroup.
    val group = items[i] as ActivityGroup
    val fresh = title == "New"
    // Rebuilt only when social, group or profiles change; opening sets profiles.viewing to the
    // returned id paired with 0.
    val openPost = remember(social, group, profiles) {
        { social.openActivityPost(group.post, group.reply) { id -> profiles.viewing = id to 0 } }
    }
    ActivityRow(group, fresh, social, open, openPost)
}
