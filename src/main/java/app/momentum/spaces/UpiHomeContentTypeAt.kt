/*
 * Turns a list index into that item's content type via contentType.
 */
package app.momentum.spaces

class UpiHomeContentTypeAt<T>(
    val contentType: (T) -> Any?,
    val items: List<T>,
) : (Int) -> Any? {

    override fun invoke(page: Int) = contentType(items[page])
}
