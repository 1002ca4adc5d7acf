/*
 * Maps a row index to the key that key computes for the video at that index.
 */
package app.momentum.spaces

import app.momentum.account.WatchVideo

internal class VideoListKeySelector(private val key: (Any?) -> Any, private val items: List<WatchVideo>) : (Int) -> Any {
    override fun invoke(p1: Int): Any = key(items[p1])
}
