/*
 * Applies the key function to the item at a given index.
 */
package app.momentum.spaces.reels

private class ItemKeyLambda(private val key: (Any?) -> Any?, private val items: List<Any?>) : (Int) -> Any? { override fun invoke(p1: Int): Any? = key(items[p1]) }
