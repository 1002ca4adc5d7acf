/*
 * Maps a lazy-list index to its video, then passes that video to the supplied content-type lambda.
 */
package app.momentum.spaces

import app.momentum.account.WatchVideo

class WatchPlayerSideNextContentType(
    private val contentType: (WatchVideo) -> Any?,
    private val items: List<WatchVideo>
) : Function1<Int, Any?> {
    override fun invoke(index: Int): Any? {
        return contentType(items[index])
    }
}
