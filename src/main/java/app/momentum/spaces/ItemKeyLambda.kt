/*
 * Turns a list index into the key computed for the item at that index; an index outside the list
 * throws.
 */
package app.momentum.spaces

class ItemKeyLambda(
    private val key: (Any?) -> Any?,
    private val items: List<Any?>,
) : (Int) -> Any? {
    override fun invoke(i: Int): Any? {
        return key(items[i])
    }
}
