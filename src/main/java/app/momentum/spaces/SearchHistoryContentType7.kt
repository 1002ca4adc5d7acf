/*
 * Maps a history index to its item's content type via contentType.
 */
package app.momentum.spaces

class SearchHistoryContentType7(
    private val contentType: (Any?) -> Any?,
    private val items: List<Any?>
) : (Int) -> Any? {
    override fun invoke(index: Int) = contentType(items[index])
}
