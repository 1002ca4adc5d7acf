package app.momentum.spaces

import app.momentum.account.Candidate

import kotlin.comparisons.compareValues

/** Sorts candidates by votes, highest first; missing votes count as 0. */
internal class ElectionCardComparator : Comparator<Candidate> {
    /**
     * Arguments are swapped for descending order, so 7 votes sorts before 3.
     */
    override fun compare(o: Candidate, o1: Candidate) = compareValues(o1.votes ?: 0, o.votes ?: 0)
}
