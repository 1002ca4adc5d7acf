/*
 * Compares drafts by updatedAt in reverse, giving a descending sort.
 */
package app.momentum.spaces.reels

import kotlin.comparisons.compareValues

/** Newest-touched drafts first. */
private class UpdatedAtDescending : Comparator<ReelDraftInfo> {
    /**
     * Arguments are swapped, so updatedAt 5 sorts before 3.
     */
    override fun compare(first: ReelDraftInfo, second: ReelDraftInfo): Int = compareValues(second.updatedAt, first.updatedAt)
}
