package app.momentum.spaces

import app.momentum.account.Post

/**
 * Block a post's author (or organization) and hide their posts from your feeds.
 */
suspend fun SocialViewModel.blockAction(post: Post) {
    try {
        val org = post.org
        if (org != null) orgClient.block(org.id, true) else client.block(post.authorId)
        // This runs only if the block call returned. A blocked organization's posts are hidden, as
        // its page's block does; the person who wrote this one keeps their own.
        removePosts { if (org != null) it.org?.id == org.id else it.authorId == post.authorId }
        notice = "${post.name} is blocked. Their posts are hidden."
    } catch (e: Exception) {
        notice = "Couldn't block: ${handle(e)}"
    }
}
