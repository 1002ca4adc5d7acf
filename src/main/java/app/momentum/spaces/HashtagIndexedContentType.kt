/*
 * Returns a null content type for every index after reading items[i], which throws if the index is
 * out of range.
 */
package app.momentum.spaces

internal class HashtagIndexedContentType(
    private val items: List<Any?>,
) : (Int) -> Any? {
    override fun invoke(i: Int): Any? = null.also { items[i] }
}
