/*
 * Turns a per-post content-type function into a lookup by index over a fixed list.
 */
package app.momentum.spaces

import app.momentum.account.Post

class ThreadsAboutSheetContentType(
    private val contentType: (item: Post) -> Any?,
    private val items: List<Post>,
) : (Int) -> Any? {
    override fun invoke(index: Int): Any? = contentType(items[index])
}
