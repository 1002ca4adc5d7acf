package app.momentum.spaces

/**
 * Keys each row from its index and item; an out-of-range index throws.
 */
private class BooksBatchItemKey(private val key: (Int, Any?) -> Any, private val items: List<BooksBatchViewModel.Item>) : (Int) -> Any {
    override fun invoke(integer: Int) = key(integer, items[integer])
}
