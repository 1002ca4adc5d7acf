package app.momentum.spaces

import java.time.LocalDate

/** Undated tasks use LocalDate.MAX as their due date. */
internal object BoardDueDateKey : (BoardTask) -> Comparable<*> {
    /**
     * LocalDate.MAX sorts after every real date, so undated tasks come last when sorted ascending.
     */
    override fun invoke(bt: BoardTask) = bt.meta.due ?: LocalDate.MAX
}
