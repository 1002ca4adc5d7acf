package app.momentum.spaces

/** Maps a list index to the key of the notice at that index. */
class SafetyNoticesKey(
    private val key: (Any?) -> Any,
    private val items: List<Any?>,
) : (Int) -> Any {
    /**
     * The index must be within items' bounds, and key must return a non-null value.
     */
    override fun invoke(index: Int): Any = key.invoke(items[index])
}
