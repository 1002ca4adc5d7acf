/*
 * Adapts an item-based content-type lambda to an index-based one over items.
 */
package app.momentum.spaces

private class TimetableDayContentTypeAt(
    private val contentType: (Any?) -> Any?,
    private val items: List<Any>,
) : (Int) -> Any? {
    override fun invoke(index: Int): Any? = contentType(items[index])
}
