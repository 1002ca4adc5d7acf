/*
 * Returns null for every row. Its type fits the content type parameter of CallsPageContentTypeOf.
 */
package app.momentum.spaces

object CallsPageNullKey : (CallRow) -> Any? {
    override fun invoke(item: CallRow): Any? = null
}
