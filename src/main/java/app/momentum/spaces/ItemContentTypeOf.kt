package app.momentum.spaces

/** `items` content typing by value, mirroring [ItemKeyOf]. */
class ItemContentTypeOf<T>(
    private val contentType: (T) -> Any?,
    private val items: List<T>,
) : (Int) -> Any? {
    /**
     * i must index items, the same list whose size the lazy list uses.
     */
    override fun invoke(i: Int): Any? = contentType(items[i])
}
