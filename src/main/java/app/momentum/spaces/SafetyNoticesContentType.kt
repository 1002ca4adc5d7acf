package app.momentum.spaces

/** Maps a list index to the content type of the notice at that index. */
class SafetyNoticesContentType(
    private val contentType: (Any?) -> Any?,
    private val items: List<Any?>,
) : (Int) -> Any? {
    /**
     * The index must be within items' bounds. A null content type is allowed.
     */
    override fun invoke(index: Int): Any? = contentType.invoke(items[index])
}
