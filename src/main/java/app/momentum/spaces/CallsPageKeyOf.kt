/*
 * Turns a per-row key function into a lookup by list index.
 */
package app.momentum.spaces

class CallsPageKeyOf(
    private val key: (CallRow) -> Any,
    private val items: List<CallRow>,
) : (Int) -> Any {
    override fun invoke(index: Int): Any = key(items[index])
}
