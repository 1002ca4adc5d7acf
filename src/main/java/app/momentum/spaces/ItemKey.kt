/*
 * Turns a list position into a key by applying key to the item there.
 */
package app.momentum.spaces

private class ItemKey(
    private val key: (Any?) -> Any,
    private val items: List<Any?>,
) : (Int) -> Any {
    override fun invoke(index: Int): Any = key(items[index])
}
