/*
 * Turns an index-and-item key function into an index-only one by reading the item at that index.
 */
package app.momentum.spaces

internal class HashtagIndexedKey(
    private val key: (Int, Any?) -> Any?,
    private val items: List<Any?>,
) : (Int) -> Any? {
    override fun invoke(i: Int): Any? = key(i, items[i])
}
