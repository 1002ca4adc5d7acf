package app.momentum.spaces

class ItemContentTypeLookup(
    private val contentType: (Any?) -> Any?,
    private val items: List<Any?>,
) : (Int) -> Any? {
    /**
     * Turns the per-item contentType into a per-index lookup; i must be within items.
     */
    override fun invoke(i: Int): Any? = contentType(items[i])
}
