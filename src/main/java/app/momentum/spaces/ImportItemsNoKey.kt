/*
 * Function object that returns null for every item, whatever is passed in.
 */
package app.momentum.spaces

private object ImportItemsNoKey : (Any?) -> Any? {
    override fun invoke(item: Any?): Any? = null
}
