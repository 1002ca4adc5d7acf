/*
 * Supplies a function that ignores its argument and always returns null.
 */
package app.momentum.spaces

private object NullContentType : (Any?) -> Nothing? {
    override fun invoke(p1: Any?): Nothing? = null
}
