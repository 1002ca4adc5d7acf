/*
 * Turns a per-item content-type function into a lookup by index into items.
 */
package app.momentum.spaces

private class ActivityItemsContentType(private val contentType: (Any?) -> Any?, private val items: List<Any?>): (Int)->Any? {
    override operator fun invoke(i: Int) = contentType(items[i])
}
