/*
 * Turns an index into the key the given function computes for that list element.
 */
package app.momentum.spaces

private class ConnectHomeSecondItemsKey(
    private val key: (Any?) -> Any?,
    private val items: List<*>
) : (Int) -> Any?
{
    override operator fun invoke(p1: Int): Any?
    {
        val id = items[p1]
        val tmp = key(id)
        return tmp
    }
}
