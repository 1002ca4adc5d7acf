package app.momentum.spaces

/** Maps an item index to the content type of the item at that index. */
private class PeoplePageContentTypeAt(
    private val contentType: (Any?) -> Any?,
    private val items: List<Any?>,
) : (Int) -> Any? {
    /**
     * Unlike the key, a content type may be null; indexes must lie within items.
     */
    override fun invoke(index: Int): Any? = contentType(items[index])
}
