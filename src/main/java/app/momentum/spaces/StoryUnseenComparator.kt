/*
 * When the base comparator ties, puts people with any unseen item first, checking each item id
 * through the view model.
 */
package app.momentum.spaces

private class StoryUnseenComparator(
    private val base: Comparator<StoryPerson>,
    private val vm: SocialViewModel,
) : Comparator<StoryPerson> {
    override fun compare(a: StoryPerson, b: StoryPerson): Int {
        val primary = base.compare(a, b)
        if (primary != 0) return primary
        val aUnseen = a.items.any { !vm.storySeen(it.id) }
        val bUnseen = b.items.any { !vm.storySeen(it.id) }
        // Booleans order false before true, so comparing b to a ranks unseen ahead.
        return bUnseen.compareTo(aUnseen)
    }
}
