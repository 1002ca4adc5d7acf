package app.momentum.spaces

import app.momentum.account.Place

/** Maps a list index to the key of the place at that index. */
private class MapsPageKeyLookup(
    private val key: (Place) -> Any,
    private val items: List<Place>,
) : (Int) -> Any {
    /**
     * Indexes straight into items; an index outside its range throws.
     */
    override fun invoke(index: Int): Any = key(items[index])
}
