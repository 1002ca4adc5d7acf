/*
 * Maps a list index to the content type of the task at that position.
 */
package app.momentum.spaces

class MyTasksContentType(
    private val contentType: (BoardTask) -> Any?,
    private val items: List<BoardTask>,
) : (Int) -> Any? {
    override fun invoke(p1: Int): Any? = contentType(items[p1])
}
