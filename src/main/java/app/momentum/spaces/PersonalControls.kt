package app.momentum.spaces

import app.momentum.account.Post

/**
 * Like-count privacy, thin wrappers over the shared [LikeCounts] rule.
 * [likesShown] returns null where the number is hidden.
 */
fun likesShown(post: Post, vm: SocialViewModel): Int? =
    if (LikeCounts.hideOthers && !vm.isMine(post)) null else post.likes

/**
 * Same rule as likesShown: true exactly when that returns null for this post.
 */
fun countsHidden(post: Post, vm: SocialViewModel): Boolean =
    LikeCounts.hideOthers && !vm.isMine(post)

/** True for your own post whose likes you hid. */
fun ownHiddenLikes(post: Post, vm: SocialViewModel): Boolean =
    post.likesHidden && vm.isMine(post)
