package app.momentum.spaces

import app.momentum.account.Coursework
import java.time.LocalDate

/** Soonest due first; undated work after dated. */
private class PickNowDueComparator : Comparator<Coursework.Assignment> {
  /**
   * Null due dates map to LocalDate.MAX, so two undated assignments compare equal.
   */
  override fun compare(a: Coursework.Assignment, b: Coursework.Assignment): Int =
    (a.due ?: LocalDate.MAX).compareTo(b.due ?: LocalDate.MAX)
}
