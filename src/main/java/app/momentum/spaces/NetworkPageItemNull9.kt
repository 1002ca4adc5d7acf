/*
 * Gives null for any item, whatever value it receives.
 */
package app.momentum.spaces

internal object NetworkPageItemNull9 : (Any?) -> Nothing? {
    override fun invoke(item: Any?): Nothing? = null
}
