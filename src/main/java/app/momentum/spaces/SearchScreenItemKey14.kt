/*
 * Adapts a per-mode key function to index lookup; an index outside items throws.
 */
package app.momentum.spaces

import kotlin.jvm.functions.Function1

class SearchScreenItemKey14(
    private val key: (SpaceMode) -> Any,
    private val items: List<SpaceMode>
) : Function1<Int, Any> {
    override fun invoke(p1: Int): Any {
        return key(items[p1])
    }
}
