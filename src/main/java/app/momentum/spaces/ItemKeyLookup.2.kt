package app.momentum.spaces

// `{ key(items[it]) }` — the positional item-key lookup over the `items` list.
class ItemKeyLookup(
    private val key: (Any?) -> Any?,
    private val items: List<Any?>,
) : (Int) -> Any? {
    /**
     * p1 must be a valid index into items; otherwise items[p1] throws IndexOutOfBoundsException.
     */
    override fun invoke(p1: Int): Any? = key.invoke(items[p1])
}
