/*
 * Fetches one feed's explore posts for a query, yielding an empty list on any failure.
 */
package app.momentum.spaces

import app.momentum.account.Post

internal suspend fun explorePosts(model: SocialViewModel, feed: String, query: String): List<Post> =
    runCatching { model.client.timeline(feed, "explore", query = query).posts }
        .getOrDefault(emptyList())
