/*
 * Turns an item key lambda into one keyed by list index.
 */
package app.momentum.spaces

private class TimetableDayKeyAt(private val key: (Any) -> Any, private val items: List<Any>) :
    (Int) -> Any {
    override fun invoke(index: Int): Any = key(items[index])
}
