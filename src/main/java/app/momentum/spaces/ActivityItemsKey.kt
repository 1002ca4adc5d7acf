/*
 * Turns a per-item key function into a lookup by index into items.
 */
package app.momentum.spaces

private class ActivityItemsKey(private val key: (Any?) -> Any?, private val items: List<Any?>): (Int)->Any? {
    override operator fun invoke(i: Int) = key(items[i])
}
