package app.momentum.spaces

/** Board: a column's tasks ranked newest-updated first. */
internal object BoardUpdatedDescending : (BoardTask) -> Comparable<*> {
    /**
     * Negating the value makes an ascending sort put the latest update first.
     */
    override fun invoke(task: BoardTask) = -task.record.updated
}
