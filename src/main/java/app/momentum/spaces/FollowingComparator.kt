package app.momentum.spaces

import app.momentum.account.Person

import kotlin.comparisons.compareValues

/** People that are followed come first. */
class FollowingComparator : Comparator<Person> {
    /**
     * Arguments are swapped because false sorts before true, so followed people come first.
     */
    override fun compare(a: Person, b: Person): Int =
        compareValues(b.following, a.following)
}
