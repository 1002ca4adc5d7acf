package app.momentum.account

/** Collage layouts: cells are photo rectangles in the canvas's unit coordinates.
 *  The count is clamped to 2..6. */
object Collage {
    data class Cell(val x: Float, val y: Float, val w: Float, val h: Float)

    /**
     * Out-of-range counts clamp, so 1 yields two cells and 9 yields six.
     */
    fun layout(count: Int): List<Cell> = when (count.coerceIn(2, 6)) {
        2 -> listOf(Cell(0f, 0f, 1f, .5f), Cell(0f, .5f, 1f, .5f))
        3 -> listOf(Cell(0f, 0f, 1f, .5f), Cell(0f, .5f, .5f, .5f), Cell(.5f, .5f, .5f, .5f))
        4 -> grid(2, 2)
        /**
         * Rows of height .4, .3 and .3 fill the canvas exactly.
         */
        5 -> listOf(Cell(0f, 0f, .5f, .4f), Cell(.5f, 0f, .5f, .4f), Cell(0f, .4f, 1f, .3f), Cell(0f, .7f, .5f, .3f), Cell(.5f, .7f, .5f, .3f))
        else -> grid(2, 3)
    }

    /**
     * Row-major order; grid(2, 3) gives six cells of 0.5 by 1/3.
     */
    private fun grid(cols: Int, rows: Int): List<Cell> = (0 until rows).flatMap { r ->
        (0 until cols).map { c -> Cell(c / cols.toFloat(), r / rows.toFloat(), 1f / cols, 1f / rows) }
    }
}
