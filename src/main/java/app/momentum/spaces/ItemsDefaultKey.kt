/*
 * A key function that ignores its argument and always returns null.
 */
package app.momentum.spaces

object ItemsDefaultKey : (Any?) -> Any? {
    override fun invoke(p1: Any?): Nothing? {
        return null
    }
}
