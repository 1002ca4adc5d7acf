/*
 * Returns the key the supplied function computes for the element at an index.
 */
package app.momentum.spaces

private class ConnectJobsPageKey(private val key: (Any?) -> Any?, private val items: List<*>) :
    (Int) -> Any?
{
    override operator fun invoke(p1: Int): Any?
    {
        val id = items[p1]
        val tmp = key(id)
        return tmp
    }
}
