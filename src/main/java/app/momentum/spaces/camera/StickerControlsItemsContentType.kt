package app.momentum.spaces.camera

/** The sticker grid's content-type lambda: maps an index to the content type of the item at it. */
internal class StickerControlsItemsContentType(
    private val contentType: (Any?) -> Any?,
    private val items: List<String>
) : (Int) -> Any? {
    /**
     * A null content type is allowed; an index outside items throws.
     */
    override fun invoke(i: Int): Any? = contentType(items[i])
}
