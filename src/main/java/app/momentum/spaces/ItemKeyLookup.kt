/*
 * Turns a per-item key function into a lookup by list position.
 */
package app.momentum.spaces

internal class ItemKeyLookup(
    private val key: (Any?) -> Any,
    private val items: List<Any?>,
) : Function1<Int, Any> {
    override fun invoke(i: Int): Any = key(items[i])
}
