/*
 * Maps an index to the content type of the item there.
 */
package app.momentum.spaces

class StreamingHomeAContentType(
    private val contentType: (Any?) -> Any?,
    private val items: List<Any?>,
) : (Int) -> Any? {
    override fun invoke(index: Int): Any? = contentType(items[index])
}
