package app.momentum.spaces

/**
 * Follow / unfollow an organization.
 */
suspend fun SocialViewModel.followOrganizationAction(id: String, on: Boolean) {
    // Optimistic mark, undone if the request fails.
    markOrganizationPosts(id, on)
    try {
        val page = orgClient.follow(id, on)
        // A returned page replaces orgPage only while that organization is still open. A null page
        // changes nothing.
        if (page != null && openOrg == id) orgPage = page
    } catch (e: Exception) {
        // Rollback writes the opposite of on, not each post's earlier state.
        markOrganizationPosts(id, !on)
        notice = "Couldn't update: ${handle(e)}"
    }
}

/** Mark every post of this organization (any cached timeline) as followed/not. */
private fun SocialViewModel.markOrganizationPosts(id: String, following: Boolean) {
    for ((key, timeline) in timelines.toMap()) {
        if (timeline.posts.none { it.org?.id == id }) continue
        timelines[key] = timeline.copy(posts = timeline.posts.map { post ->
            val org = post.org
            if (org != null && org.id == id) {
                // The post's flag and its embedded organization are both updated so they agree.
                post.copy(following = following, org = org.copy(following = following))
            } else {
                post
            }
        })
    }
}
