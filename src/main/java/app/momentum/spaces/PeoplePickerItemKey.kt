package app.momentum.spaces

import app.momentum.account.Person

/**
 * Turns an index into a list key by applying key to that person.
 */
internal class PeoplePickerItemKey(
    private val key: (Any?) -> Any,
    private val items: List<Person>,
) : (Int) -> Any? {
    override fun invoke(index: Int): Any? = key(items[index])
}
