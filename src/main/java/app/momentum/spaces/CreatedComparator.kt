/*
 * Orders mode records by ascending created value, as compareValues ranks them.
 */
package app.momentum.spaces

import app.momentum.account.ModeRecord

class CreatedComparator<T> : Comparator<ModeRecord> {
    override fun compare(a: ModeRecord, b: ModeRecord): Int = compareValues(a.created, b.created)
}
