/*
 * Index-based key: applies key to items[index]. The index must be within items.
 */
package app.momentum.spaces

class MarksPaneIndexKey(private val key: (Any?) -> Any?, private val items: List<Any?>) : Function1<Int, Any?> {
    override fun invoke(index: Int): Any? = key(items[index])
}
