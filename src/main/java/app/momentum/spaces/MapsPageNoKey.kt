/*
 * A function object that ignores its argument and always returns null.
 */
package app.momentum.spaces

private object MapsPageNoKey : (Any?) -> Any? {
    override fun invoke(p1: Any?): Any? = null
}
