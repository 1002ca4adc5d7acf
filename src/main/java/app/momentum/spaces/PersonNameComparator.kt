/*
 * Sorts people by name without regard to letter case, by comparing lowercased copies.
 */
package app.momentum.spaces

import app.momentum.account.Person

private class PersonNameComparator : Comparator<Person> {
    override fun compare(a: Person, b: Person): Int =
        a.name.lowercase().compareTo(b.name.lowercase())
}
