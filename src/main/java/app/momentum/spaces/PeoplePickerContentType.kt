/*
 * Gives the lazy-list content type for an index by passing the person at that index to
 * contentType.
 */
package app.momentum.spaces

import app.momentum.account.Person

internal class PeoplePickerContentType(
    private val contentType: (Any?) -> Any?,
    private val items: List<Person>,
) : (Int) -> Any? {
    override fun invoke(index: Int): Any? = contentType(items[index])
}
