/*
 * Maps a row index to a content type by applying contentType to the video at that index.
 */
package app.momentum.spaces

import app.momentum.account.WatchVideo

internal class VideoListContentTypeSelector(private val contentType: (Any?) -> Any, private val items: List<WatchVideo>) : (Int) -> Any {
    override fun invoke(p1: Int): Any = contentType(items[p1])
}
