package app.momentum.spaces

import app.momentum.account.Post

/**
 * Block a post's author (or organization) and hide their posts from your feeds.
 */
suspend fun SocialViewModel.blockAction(post: Post) {
    try {
        val org = post.org
        if (org != null) orgClient.block(org.id, true) else client.block(post.authorId)
        // This runs only if the block call returned. Posts are hidden by authorId even when an
        // organization was blocked.
        removePosts { it.authorId == post.authorId }
        notice = "${post.name} is blocked. Their posts are hidden."
    } catch (e: Exception) {
        notice = "Couldn't block: ${handle(e)}"
    }
}
