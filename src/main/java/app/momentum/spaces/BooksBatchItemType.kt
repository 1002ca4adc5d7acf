package app.momentum.spaces

/**
 * Returns null for every row, so all rows share one content type.
 */
private class BooksBatchItemType(private val items: List<BooksBatchViewModel.Item>) : (Int) -> Any? {
    override fun invoke(integer: Int): Any? {
        items[integer]
        return null
    }
}
