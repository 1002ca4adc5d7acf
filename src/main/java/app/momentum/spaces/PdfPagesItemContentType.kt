package app.momentum.spaces

/** Content type for an index (`{ contentType(items[it]) }`). */
class PdfPagesItemContentType(
    private val contentType: (Any?) -> Any?,
    private val items: List<Any?>,
) : (Int) -> Any? {
    /**
     * The type follows the item at this index; out-of-range indices throw.
     */
    override fun invoke(index: Int): Any? = contentType(items[index])
}
