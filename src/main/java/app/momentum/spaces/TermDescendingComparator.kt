/*
 * Orders terms from highest value to lowest by passing b before a to compareValues.
 */
package app.momentum.spaces

import app.momentum.account.ForYou

class TermDescendingComparator : Comparator<ForYou.Term> {
    override fun compare(
        a: ForYou.Term,
        b: ForYou.Term
    ) =
        // Highest value first.
        compareValues(b.value, a.value)
}
