/*
 * Maps an index to the key of that index's item.
 */
package app.momentum.spaces

class StreamingHomeBKey(
    private val key: (Any?) -> Any?,
    private val items: List<Any?>,
) : (Int) -> Any? {
    override fun invoke(index: Int): Any? = key(items[index])
}
