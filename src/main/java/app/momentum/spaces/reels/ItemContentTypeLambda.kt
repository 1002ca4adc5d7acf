/*
 * Applies the content-type function to the item at a given index.
 */
package app.momentum.spaces.reels

private class ItemContentTypeLambda(private val contentType: (Any?) -> Any?, private val items: List<Any?>) : (Int) -> Any? { override fun invoke(p1: Int): Any? = contentType(items[p1]) }
