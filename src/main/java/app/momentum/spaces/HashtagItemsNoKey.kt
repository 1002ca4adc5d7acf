/*
 * A key function that returns null for any item, so no item gets an explicit key.
 */
package app.momentum.spaces

internal object HashtagItemsNoKey : (Any?) -> Nothing? {
    override fun invoke(p1: Any?): Nothing? = null
}
