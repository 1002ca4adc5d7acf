package app.momentum.spaces

/** Positions for the suggestion rail in a Spaces list. */
object SuggestionSlots {
    /**
     * Rails follow indexes 3, 15 and 27 (rails 0, 1, 2), and rail 1 shows items 8 to 15.
     */
    const val FIRST = 3
    const val EVERY = 12
    const val PER_ROW = 8

    /** Zero-based rail number after [index], or null for no rail. */
    fun after(index: Int): Int? =
        if (index >= FIRST && (index - FIRST) % EVERY == 0) (index - FIRST) / EVERY else null

    /** The [n]th rail's items: [PER_ROW] of [all], skipping earlier rails. */
    fun <T> row(all: List<T>, n: Int): List<T> =
        all.drop(n * PER_ROW).take(PER_ROW)
}
