/*
 * Maps a list index to the key of the person there, so an out-of-range index throws.
 */
package app.momentum.spaces

import app.momentum.account.Person

private class PeopleSuggestionsKeyAt(
    private val key: (Person) -> Any,
    private val items: List<Person>,
) : (Int) -> Any {
    override fun invoke(i: Int): Any = key(items[i])
}
