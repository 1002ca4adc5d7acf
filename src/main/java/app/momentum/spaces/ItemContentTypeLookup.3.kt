package app.momentum.spaces

// Maps a lazy list index to the content type of the item at that index.
class ItemContentTypeLookup(private val contentType: (Any?) -> Any?, private val items: List<Any?>) : (Int) -> Any? {
    /**
     * Indexing throws if index is outside items; contentType receives the item itself.
     */
    override fun invoke(index: Int): Any? = contentType(items[index])
}
