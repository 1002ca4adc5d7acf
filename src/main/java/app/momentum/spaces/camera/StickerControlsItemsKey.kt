package app.momentum.spaces.camera

/** The sticker grid's key lambda: maps an index to the key of the item at it. */
internal class StickerControlsItemsKey(
    private val key: (Any?) -> Any,
    private val items: List<String>
) : (Int) -> Any {
    /**
     * An index outside items throws; items must match the grid's item count.
     */
    override fun invoke(i: Int): Any = key(items[i])
}
