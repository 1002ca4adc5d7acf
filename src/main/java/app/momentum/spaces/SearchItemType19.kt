/*
 * Maps a list index to the content type of that item.
 */
package app.momentum.spaces

class SearchItemType19(val contentType: kotlin.Function1<Any?, Any?>, val items: List<*>) : kotlin.Function1<Int, Any?> { override fun invoke(p: Int): Any? = contentType.invoke(items[p]) }
