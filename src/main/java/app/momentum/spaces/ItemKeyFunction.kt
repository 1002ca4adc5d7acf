package app.momentum.spaces

/** Maps a lazy-list index to the key of the item at that index. */
internal class ItemKeyFunction(
    private val key: (Any?) -> Any?,
    private val items: List<Any?>,
) : (Int) -> Any? {
    /**
     * The index must lie within items, or the lookup throws.
     */
    override fun invoke(i: Int): Any? = key(items[i])
}
