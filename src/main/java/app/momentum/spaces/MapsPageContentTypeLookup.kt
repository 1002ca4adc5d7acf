package app.momentum.spaces

import app.momentum.account.Place

/** Maps a list index to the content type of the place at that index. */
private class MapsPageContentTypeLookup(
    private val contentType: (Place) -> Any?,
    private val items: List<Place>,
) : (Int) -> Any? {
    /**
     * Null from contentType passes through; an out-of-range index throws.
     */
    override fun invoke(index: Int): Any? = contentType(items[index])
}
