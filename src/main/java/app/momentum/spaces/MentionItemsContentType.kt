/*
 * Turns an item-based content type function for mention lists into an index-based one by reading
 * items[i].
 */
package app.momentum.spaces

internal class MentionItemsContentType(
    private val contentType: (Any?) -> Any?,
    private val items: List<Any?>,
) : (Int) -> Any? {
    override fun invoke(i: Int): Any? = contentType(items[i])
}
