/*
 * Orders people by name without regard to case, by comparing lowercased copies of each name.
 */
package app.momentum.spaces

import app.momentum.account.UniPerson

private class PickNowNameComparator : Comparator<UniPerson> {
  override fun compare(a: UniPerson, b: UniPerson): Int =
    a.name.lowercase().compareTo(b.name.lowercase())
}
