/*
 * Maps a history index to whatever key returns for that item.
 */
package app.momentum.spaces

class SearchHistoryKey6(
    private val key: (Any?) -> Any,
    private val items: List<Any?>
) : (Int) -> Any {
    override fun invoke(index: Int): Any {
        return key(items[index])
    }
}
