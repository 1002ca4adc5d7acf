/*
 * Turns a per-row content type function into a lookup by list index.
 */
package app.momentum.spaces

class CallsPageContentTypeOf(
    private val contentType: (CallRow) -> Any?,
    private val items: List<CallRow>,
) : (Int) -> Any? {
    override fun invoke(index: Int): Any? = contentType(items[index])
}
