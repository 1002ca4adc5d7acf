/*
 * Resolves an item's key from its index by applying key to items[p].
 */
package app.momentum.spaces

class SearchItemKey22(val key: kotlin.Function1<Any?, Any?>, val items: List<*>) : kotlin.Function1<Int, Any?> { override fun invoke(p: Int): Any? = key.invoke(items[p]) }
