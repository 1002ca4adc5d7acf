/*
 * Turns an index into that item's content type via contentType.
 */
package app.momentum.spaces

class WhoStepContentTypeAt<T>(
    private val contentType: (T) -> Any?,
    private val items: List<T>,
) : (Int) -> Any? {

    override fun invoke(i: Int) = contentType(items[i])
}
