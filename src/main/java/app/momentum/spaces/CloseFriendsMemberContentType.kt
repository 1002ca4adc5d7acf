/*
 * Gives the content type for a row by index, passing items[index] to the per-item contentType
 * function.
 */
package app.momentum.spaces

class CloseFriendsMemberContentType(
    private val contentType: Function1<Any?, Any?>,
    private val items: List<Any?>,
) : Function1<Int, Any?> {
    override fun invoke(index: Int): Any? =
        contentType.invoke(items[index])
}
