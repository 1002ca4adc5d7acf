/*
 * Content-type lambda that returns null for every item, whatever it is.
 */
package app.momentum.spaces

object WatchPlayerUpNextNullContentType : Function1<Any, Nothing?> {
    override fun invoke(item: Any): Nothing? {
        return null
    }
}
