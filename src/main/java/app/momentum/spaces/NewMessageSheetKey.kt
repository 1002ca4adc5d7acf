/*
 * Turns a lazy-list index into the key of the item at that position.
 */
package app.momentum.spaces

class NewMessageSheetKey(private val key: (Any?) -> Any, private val items: List<*>) : (Int) -> Any {
    override fun invoke(i: Int): Any = key(items[i])
}
