package app.momentum.spaces.camera

/** The font row's content-type lambda: maps an index to the content type of the font at it. */
internal class TextEntryItemsContentType(
    private val contentType: (Any?) -> Any?,
    private val items: List<PhotoRender.Font>
) : (Int) -> Any? {
    /**
     * A null content type is allowed; an index outside items throws.
     */
    override fun invoke(i: Int): Any? = contentType(items[i])
}
