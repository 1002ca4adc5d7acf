/*
 * Turns a per-item key function into a lookup by index, returning key(items[index]).
 */
package app.momentum.spaces

class CloseFriendsCandidateKey(
    private val key: Function1<Any?, Any?>,
    private val items: List<Any?>,
) : Function1<Int, Any?> {
    override fun invoke(index: Int): Any? =
        key.invoke(items[index])
}
