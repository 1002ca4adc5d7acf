/*
 * Matches the word case-insensitively against the title, description, channel name and category of
 * fetched home videos; cancellation is rethrown, other failures yield nothing.
 */
package app.momentum.spaces

import app.momentum.account.WatchVideo
import kotlin.coroutines.cancellation.CancellationException

suspend fun searchVideos(model: WatchViewModel, word: String): List<WatchVideo> {
    // Reads the first two pages of the home list.
    val pages = runCatching {
        (0..1).flatMap { p -> model.client.videos("home", page = p).videos }
    }.onFailure { if (it is CancellationException) throw it }.getOrDefault(emptyList())
    // An empty word matches every video, so the first eight unique ones are returned.
    return pages.distinctBy { it.id }
        .filter { v ->
            listOf(v.title, v.description, v.channel.name, v.category)
                .any { it.contains(word, ignoreCase = true) }
        }
        .take(8)
}
