package app.momentum.spaces

/** Content type per item; every item shares the null type. */
internal class HighlightsRowItemType(private val items: List<Any?>) : (Int) -> Any? {
    override fun invoke(index: Int): Any? {
        // Reading the item still throws for an out-of-range index.
        items[index]
        return null
    }
}
