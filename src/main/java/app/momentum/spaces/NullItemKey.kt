/*
 * Key function that ignores its item and always returns null.
 */
package app.momentum.spaces

object NullItemKey : (Any?) -> Nothing? {
    override fun invoke(item: Any?): Nothing? = null
}
