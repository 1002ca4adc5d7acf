/*
 * Turns a list index into the key of the place stored there.
 */
package app.momentum.spaces

import app.momentum.account.Place

private class SavedPlacesKeyLookup(
    private val key: (Place) -> Any,
    private val items: List<Place>,
) : (Int) -> Any {
    override fun invoke(index: Int): Any = key(items[index])
}
