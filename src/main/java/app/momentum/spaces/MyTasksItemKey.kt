/*
 * Maps a list index to the key of the task at that index.
 */
package app.momentum.spaces

class MyTasksItemKey(
    private val key: (BoardTask) -> Any,
    private val items: List<BoardTask>,
) : (Int) -> Any {
    override fun invoke(index: Int): Any = key(items[index])
}
