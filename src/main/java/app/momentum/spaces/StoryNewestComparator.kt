/*
 * Adds a newest-first tiebreak to a base comparator, using each person's latest item time only
 * when the base ties.
 */
package app.momentum.spaces

// Inside a tier, newest-first.
private class StoryNewestComparator(
    private val base: Comparator<StoryPerson>,
) : Comparator<StoryPerson> {
    override fun compare(a: StoryPerson, b: StoryPerson): Int {
        val primary = base.compare(a, b)
        if (primary != 0) return primary
        // maxOf throws on an empty list, so each person must have at least one item.
        val an = a.items.maxOf { it.at }
        val bn = b.items.maxOf { it.at }
        return bn.compareTo(an)
    }
}
