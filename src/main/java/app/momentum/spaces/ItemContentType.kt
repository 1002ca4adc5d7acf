/*
 * Adapts an item-based content type function to index lookups through items[index].
 */
package app.momentum.spaces

class ItemContentType(private val contentType: (Any?) -> Any?, private val items: List<Any?>) : (Int) -> Any? {
    override fun invoke(index: Int): Any? = contentType.invoke(items[index])
}
