package app.momentum.spaces

private class ItemContentType(
    private val contentType: (Any?) -> Any?,
    private val items: List<Any?>,
) : (Int) -> Any? {
    /**
     * Turns an index into that item's content type. Out-of-range indexes throw.
     */
    override fun invoke(index: Int): Any? = contentType(items[index])
}
