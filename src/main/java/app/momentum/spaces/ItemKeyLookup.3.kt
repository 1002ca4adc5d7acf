package app.momentum.spaces

// Maps a lazy list index to the key of the item at that index.
class ItemKeyLookup(private val key: (Any?) -> Any?, private val items: List<Any?>) : (Int) -> Any? {
    /**
     * index must be within items' range; the key function receives the item itself.
     */
    override fun invoke(index: Int): Any? = key(items[index])
}
