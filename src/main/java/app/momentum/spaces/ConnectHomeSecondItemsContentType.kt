/*
 * Returns the content type that the given function assigns to the element at an index.
 */
package app.momentum.spaces

private class ConnectHomeSecondItemsContentType(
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
