package app.momentum.spaces

/** Maps an item index to the key of the item at that index. */
private class PeoplePageKeyAt(
    private val key: (Any?) -> Any,
    private val items: List<Any?>,
) : (Int) -> Any {
    /**
     * An index outside items throws IndexOutOfBoundsException; the resulting key is never null.
     */
    override fun invoke(index: Int): Any = key(items[index])
}
