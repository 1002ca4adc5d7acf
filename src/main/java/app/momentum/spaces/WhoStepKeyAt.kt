/*
 * Turns an index into that item's key via the key function.
 */
package app.momentum.spaces

class WhoStepKeyAt<T>(
    private val key: (T) -> Any,
    private val items: List<T>,
) : (Int) -> Any? {

    override fun invoke(i: Int) = key(items[i])
}
