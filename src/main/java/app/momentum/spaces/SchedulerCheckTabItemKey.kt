/*
 * Key function that returns null for every item it is given.
 */
package app.momentum.spaces

internal object SchedulerCheckTabItemKey : Function1<Any, Any?> {
    override fun invoke(it: Any) = null
}
