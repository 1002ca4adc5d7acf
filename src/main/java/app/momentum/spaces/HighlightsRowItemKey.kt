package app.momentum.spaces

/** Per-item key: applies [key] to the index and the item at that index. */
internal class HighlightsRowItemKey(
    private val key: (Int, Any?) -> Any,
    private val items: List<Any?>,
) : (Int) -> Any {
    /**
     * Keys must be distinct across items, since lazy lists require unique keys.
     */
    override fun invoke(index: Int): Any = key(index, items[index])
}
