/*
 * Maps a list index to the key of the post at that index.
 */
package app.momentum.spaces

import app.momentum.account.Post

class ThreadsAboutSheetItemKey(
    private val key: (item: Post) -> Any,
    private val items: List<Post>,
) : (Int) -> Any {
    override fun invoke(index: Int): Any = key(items[index])
}
