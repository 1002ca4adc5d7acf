/*
 * A function object that returns null whatever argument it receives.
 */
package app.momentum.spaces

private object SavedPlacesNoKey : (Any?) -> Any? {
    override fun invoke(p1: Any?): Any? = null
}
