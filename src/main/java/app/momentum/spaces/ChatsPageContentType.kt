/*
 * Turns a lazy-list index into the content type of the item at that position.
 */
package app.momentum.spaces

class ChatsPageContentType(private val contentType: (Any?) -> Any?, private val items: List<*>) : (Int) -> Any? {
    override fun invoke(i: Int): Any? = contentType(items[i])
}
