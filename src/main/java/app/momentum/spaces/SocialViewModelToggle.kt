/*
 * Toggles a like, save or repost optimistically: the flipped post is shown and recorded at once,
 * then replaced by the post the server returns. On failure, the original post is restored and a
 * notice is set. Reposts stop early unless termsOk accepts a key built from the post id.
 */
package app.momentum.spaces

import app.momentum.account.Post

internal suspend fun SocialViewModel.toggle(action: String, post: Post) {
    if (action == "repost" && !termsOk("repost:${post.id}")) return
    val updated = when (action) {
        "like" -> post.copy(liked = !post.liked, likes = post.likes?.plus(if (post.liked) -1 else 1))
        "save" -> post.copy(saved = !post.saved)
        "repost" -> post.copy(reposted = !post.reposted, reposts = post.reposts + if (post.reposted) -1 else 1)
        else -> return
    }
    replacePost(updated)
    postAction(post, action)
    if (action == "save") savedChanged(updated)
    // interacted runs for the author only when the toggle turns the state on, weighted 1.0 for
    // likes and 1.5 for saves or reposts.
    if ((action == "like" && updated.liked) || (action == "save" && updated.saved) || (action == "repost" && updated.reposted)) interacted(post.authorId, if (action == "like") 1.0 else 1.5)
    try {
        replacePost(
            when (action) {
                "like" -> client.like(post.id, updated.liked)
                "save" -> client.save(post.id, updated.saved)
                else -> client.repost(post.id, updated.reposted)
            },
        )
    } catch (e: Exception) {
        replacePost(post)
        notice = "Couldn't $action that: ${handle(e)}"
    }
}
