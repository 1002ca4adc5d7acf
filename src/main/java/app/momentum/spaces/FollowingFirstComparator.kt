/*
 * Orders people by descending following value, because b is compared before a.
 */
package app.momentum.spaces

import app.momentum.account.Person

class FollowingFirstComparator<T> : Comparator<T> {

    override fun compare(a: T, b: T) = compareValues((b as Person).following, (a as Person).following)
}
