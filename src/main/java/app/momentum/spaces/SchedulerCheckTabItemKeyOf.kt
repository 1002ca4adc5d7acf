/*
 * Maps a list index to its item's key by calling key on it.
 */
package app.momentum.spaces

internal class SchedulerCheckTabItemKeyOf(private val key: Function1<Any, Any?>, private val items: List<Any>) :
    Function1<Int, Any?> {
    override fun invoke(index: Int): Any? = key(items[index])
}
