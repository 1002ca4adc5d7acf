/*
 * Turns a list index into the content type of the place stored there.
 */
package app.momentum.spaces

import app.momentum.account.Place

private class SavedPlacesContentTypeLookup(
    private val contentType: (Place) -> Any?,
    private val items: List<Place>,
) : (Int) -> Any? {
    override fun invoke(index: Int): Any? = contentType(items[index])
}
