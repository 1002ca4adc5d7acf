package app.momentum.spaces

import app.momentum.account.UpiRequest

/** `items` content typing by value, mirroring [ItemKeyAt]. */
class ItemContentTypeAt(
    private val contentType: (UpiRequest) -> Any?,
    private val items: List<UpiRequest>,
) : (Int) -> Any? {
    /**
     * i must index the same list the lazy list was given; out of range throws.
     */
    override fun invoke(i: Int): Any? = contentType(items[i])
}
