/*
 * Adapts a per-item content-type function into a lookup by list position.
 */
package app.momentum.spaces

internal class ItemContentTypeLookup(private val contentType: (Any?) -> Any?, private val items: List<Any?>) : Function1<Int, Any?> {
    override fun invoke(position: Int): Any? = contentType(items[position])
}
