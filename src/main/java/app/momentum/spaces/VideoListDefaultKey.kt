/*
 * Key function that ignores its argument and returns null for any input.
 */
package app.momentum.spaces

private object VideoListDefaultKey : (Any?) -> Any? {
    override fun invoke(p1: Any?): Any? = null
}
