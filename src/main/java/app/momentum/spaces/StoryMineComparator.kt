/*
 * Orders entries whose mine is true first, by comparing b against a.
 */
package app.momentum.spaces

private class StoryMineComparator : Comparator<StoryPerson> {
    override fun compare(a: StoryPerson, b: StoryPerson): Int = b.mine.compareTo(a.mine)
}
