/*
 * Follows a post's author optimistically: every cached timeline's posts by that author are marked
 * followed before the request and marked unfollowed if it throws. Organization posts are handed to
 * followOrganizationAction instead.
 */
package app.momentum.spaces

import app.momentum.account.Post

/** Follow a post's author (or its organization). */
suspend fun SocialViewModel.followAuthorAction(post: Post) {
    if (post.authorId.isBlank() || isMine(post)) return
    post.org?.let {
        followOrganizationAction(it.id, true)
        return
    }
    markAuthorPosts(post, following = true)
    try {
        client.follow(post.authorId, true)
        followChanged(post.authorId, true, false)
    } catch (e: Exception) {
        markAuthorPosts(post, following = false)
        notice = "Couldn't update: ${handle(e)}"
    }
}

/** Mark every post by this author (any cached timeline) as followed/not, optimistically. */
private fun SocialViewModel.markAuthorPosts(post: Post, following: Boolean) {
    // Iterates a snapshot copy so that writing back into timelines inside the loop never changes
    // the map being iterated.
    for ((key, timeline) in timelines.toMap()) {
        if (timeline.posts.any { it.authorId == post.authorId }) {
            timelines[key] = timeline.copy(
                posts = timeline.posts.map {
                    if (it.authorId == post.authorId) it.copy(following = following) else it
                },
            )
        }
    }
}
