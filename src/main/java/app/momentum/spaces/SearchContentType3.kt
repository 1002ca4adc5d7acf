/*
 * Maps an index to the content type of the item there.
 */
package app.momentum.spaces

class SearchContentType3(
    private val contentType: (Any?) -> Any?,
    private val items: List<Any?>
) : (Int) -> Any? {
    override fun invoke(index: Int) = contentType(items[index])
}
