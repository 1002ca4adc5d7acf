/*
 * Callback that returns null for any argument, including null.
 */
package app.momentum.spaces

private class NoContentType : (Any?) -> Nothing? {
    override fun invoke(p1: Any?): Nothing? = null
}
