/*
 * Adapts a per-mode content-type function to index lookup; an index outside items throws.
 */
package app.momentum.spaces

import kotlin.jvm.functions.Function1

class SearchScreenItemContentType15(
    private val contentType: (SpaceMode) -> Any?,
    private val items: List<SpaceMode>
) : Function1<Int, Any?> {
    override fun invoke(p1: Int): Any? {
        return contentType(items[p1])
    }
}
