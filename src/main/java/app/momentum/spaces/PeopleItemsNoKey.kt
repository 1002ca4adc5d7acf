/*
 * Maps any item, including null, to a null key, ignoring its value.
 */
package app.momentum.spaces

private object PeopleItemsNoKey : (Any?) -> Any? {
    override fun invoke(item: Any?): Any? = null
}
