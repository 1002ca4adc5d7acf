/*
 * Turns a lazy list index into a key by applying key to that item.
 */
package app.momentum.spaces

private class NetworkItemKey(
    private val key: (Any?) -> Any?,
    private val items: List<Any?>,
) : (Int) -> Any? {
    override fun invoke(index: Int): Any? = key(items[index])
}
