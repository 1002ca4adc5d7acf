/*
 * Fallback key function that ignores its argument and always returns null.
 */
package app.momentum.spaces

private object VideoRowsDefaultKey : (Any?) -> Any? {
    override fun invoke(p1: Any?): Any? = null
}
