package app.momentum.spaces.camera

/** The font row's key lambda: maps an index to the key of the font at it. */
internal class TextEntryItemsKey(
    private val key: (Any?) -> Any,
    private val items: List<PhotoRender.Font>
) : (Int) -> Any {
    /**
     * Lazy keys must be unique across fonts; an index outside items throws.
     */
    override fun invoke(i: Int): Any = key(items[i])
}
