/*
 * Runs explore searches for three fixed spaces concurrently and merges them into one result.
 */
package app.momentum.spaces

import app.momentum.account.Post
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.async

suspend fun searchPosts(scope: CoroutineScope, model: SocialViewModel, query: String): List<Post> {
    val deferred = listOf("pulse", "feed", "flow").map { space ->
        scope.async { explorePosts(model, space, query) }
    }
    // Keeps the first post per id, then the twelve newest by at.
    return deferred.flatMap { it.await() }.distinctBy { it.id }.sortedByDescending { it.at }.take(12)
}
