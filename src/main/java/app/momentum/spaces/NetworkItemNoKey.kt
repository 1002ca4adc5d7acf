/*
 * Key function that returns null for every item it is given.
 */
package app.momentum.spaces

private object NetworkItemNoKey : (Any?) -> Nothing? {
    override fun invoke(it: Any?) = null
}
