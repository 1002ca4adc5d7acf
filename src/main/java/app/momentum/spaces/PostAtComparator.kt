/*
 * Orders posts by their at values, ascending; compareValues puts nulls first.
 */
package app.momentum.spaces

import app.momentum.account.Post

private class PostAtComparator : Comparator<Post> {
    override fun compare(lhs: Post, rhs: Post): Int = compareValues(lhs.at, rhs.at)
}
