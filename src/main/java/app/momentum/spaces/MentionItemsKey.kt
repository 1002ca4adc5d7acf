/*
 * Turns an item-based key function for mention lists into an index-based one by reading items[i].
 */
package app.momentum.spaces

internal class MentionItemsKey(
    private val key: (Any?) -> Any?,
    private val items: List<Any?>,
) : (Int) -> Any? {
    override fun invoke(i: Int): Any? = key(items[i])
}
