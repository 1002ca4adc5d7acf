package app.momentum.spaces

/** `items` keying by value: `key(items[i])`. */
class ItemKeyOf<T>(
    private val key: (T) -> Any,
    private val items: List<T>,
) : (Int) -> Any {
    /**
     * i must index items; keys must be unique, since LazyColumn rejects duplicates.
     */
    override fun invoke(i: Int): Any = key(items[i])
}
