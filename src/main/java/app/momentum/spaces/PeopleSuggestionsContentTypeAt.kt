/*
 * Turns a list index into that person's content type, so an index outside items throws.
 */
package app.momentum.spaces

import app.momentum.account.Person

private class PeopleSuggestionsContentTypeAt(
    private val contentType: (Person) -> Any?,
    private val items: List<Person>,
) : (Int) -> Any? {
    override fun invoke(i: Int): Any? = contentType(items[i])
}
