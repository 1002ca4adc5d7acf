/*
 * Turns a list index into a content type by applying contentType to that element.
 */
package app.momentum.spaces

class ItemsContentType(
    private val contentType: (Any?) -> Any?,
    private val items: List<Any?>,
) : (Int) -> Any? {
    override fun invoke(p1: Int) = contentType(items[p1])
}
