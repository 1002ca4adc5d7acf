package app.momentum.spaces

// `{ contentType(items[it]) }` — the positional content-type lookup over the `items` list.
class ItemContentTypeLookup(
    private val contentType: (Any?) -> Any?,
    private val items: List<Any?>,
) : (Int) -> Any? {
    /**
     * p1 must be a valid index into items; otherwise items[p1] throws IndexOutOfBoundsException.
     */
    override fun invoke(p1: Int): Any? = contentType.invoke(items[p1])
}
