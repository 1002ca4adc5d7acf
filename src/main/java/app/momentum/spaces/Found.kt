/*
 * Holds search results as six lists, one per kind of result, each empty by default. empty is true
 * only when every one of the six lists is empty.
 */
package app.momentum.spaces

import app.momentum.account.Conversation
import app.momentum.account.Person
import app.momentum.account.Post
import app.momentum.account.WatchVideo

internal data class Found(
    val modes: List<SpaceMode> = emptyList(),
    val people: List<Person> = emptyList(),
    val posts: List<Post> = emptyList(),
    val videos: List<WatchVideo> = emptyList(),
    val chats: List<Conversation> = emptyList(),
    val tasks: List<BoardTask> = emptyList(),
) {
    val empty: Boolean
        get() = modes.isEmpty() && people.isEmpty() && posts.isEmpty() && videos.isEmpty()
            && chats.isEmpty() && tasks.isEmpty()
}
