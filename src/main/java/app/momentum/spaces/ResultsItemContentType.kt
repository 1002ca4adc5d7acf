/*
 * Looks up the item at an index and returns the content type that contentType gives for it.
 */
package app.momentum.spaces

class ResultsItemContentType(private val contentType: (Any?) -> Any?, private val items: List<Any?>) :
    Function1<Int, Any?> {
    override fun invoke(p1: Int): Any? = contentType(items[p1])
}
