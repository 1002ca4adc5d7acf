/*
 * Index-to-key adapter; indexes outside items throw.
 */
package app.momentum.spaces

internal class TeamItemKey(
    private val key: (Any?) -> Any?,
    private val items: List<Any?>,
) : (Int) -> Any? {
    override fun invoke(index: Int): Any? = key(items[index])
}
