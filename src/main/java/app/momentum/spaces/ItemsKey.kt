/*
 * Turns a list index into a key by applying key to that element.
 */
package app.momentum.spaces

class ItemsKey(private val key: (Any?) -> Any?, private val items: List<Any?>) : (Int) -> Any? {
    override fun invoke(p1: Int): Any? {
        return key(items[p1])
    }
}
