/*
 * Turns a lazy-list index into an item key by looking up the video and applying the key lambda.
 * Lazy lists need each key to be unique.
 */
package app.momentum.spaces

import app.momentum.account.WatchVideo

class WatchHomeVideoKey(
    private val key: (WatchVideo) -> Any,
    private val items: List<WatchVideo>
) : Function1<Int, Any> {
    override fun invoke(index: Int): Any {
        return key(items[index])
    }
}
