/*
 * Maps an index to contentType applied to items[index], which must be in range.
 */
package app.momentum.spaces

internal class TeamItemContentType(
    private val contentType: (Any?) -> Any?,
    private val items: List<Any?>,
) : (Int) -> Any? {
    override fun invoke(index: Int): Any? = contentType(items[index])
}
