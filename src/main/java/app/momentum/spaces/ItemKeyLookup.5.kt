package app.momentum.spaces

/**
 * Maps an index to its item's key; an index outside items throws.
 */
private class ItemKeyLookup(
    private val key: (Any?) -> Any,
    private val items: List<Any?>,
) : (Int) -> Any {
    override fun invoke(p1: Int) = key(items[p1])
}
