/*
 * Returns the content type the supplied function gives to the element at an index.
 */
package app.momentum.spaces

private class ConnectHomeItemsContentType(
    private val contentType: (Any?) -> Any?,
    private val items: List<*>
) : (Int) -> Any?
{
    override operator fun invoke(p1: Int): Any?
    {
        val id = items[p1]
        val tmp = contentType(id)
        return tmp
    }
}
