/*
 * Turns a list index into the value contentType returns for the item at that index; an index
 * outside the list throws.
 */
package app.momentum.spaces

class ItemContentTypeLambda(
    private val contentType: (Any?) -> Any?,
    private val items: List<Any?>,
) : (Int) -> Any? {
    override fun invoke(i: Int): Any? {
        return contentType(items[i])
    }
}
