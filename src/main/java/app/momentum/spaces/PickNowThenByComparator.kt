/*
 * Wraps another assignment comparator and, only when it returns zero, breaks the tie by
 * case-sensitive title order.
 */
package app.momentum.spaces

import app.momentum.account.Coursework

private class PickNowThenByComparator(
  private val thenBy: Comparator<Coursework.Assignment>,
) : Comparator<Coursework.Assignment> {
  override fun compare(a: Coursework.Assignment, b: Coursework.Assignment): Int =
    thenBy.compare(a, b).let { if (it != 0) it else a.title.compareTo(b.title) }
}
