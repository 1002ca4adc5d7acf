/*
 * Adapts an item-based key function to index lookups; out-of-range indexes throw.
 */
package app.momentum.spaces

class ItemKeyAt(private val key: (Any?) -> Any?, private val items: List<Any?>) : (Int) -> Any? {
    override fun invoke(index: Int): Any? = key.invoke(items[index])
}
