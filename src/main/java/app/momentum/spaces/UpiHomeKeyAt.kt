/*
 * Turns a list index into that item's key via the key function.
 */
package app.momentum.spaces

class UpiHomeKeyAt<T>(
    val key: (T) -> Any,
    val items: List<T>,
) : (Int) -> Any? {

    override fun invoke(page: Int) = key(items[page])
}
