/*
 * Sorts map entries whose keys are grade letters by the points of the band with that letter in the
 * view model's scale.
 */
package app.momentum.spaces

import kotlin.comparisons.compareValues

class MarkPointsDescending(private val vm: RecordsViewModel) : Comparator<Map.Entry<*, *>> {
    override fun compare(a: Map.Entry<*, *>, b: Map.Entry<*, *>): Int {
        // The arguments are swapped, b before a, so higher points come first. A letter with no
        // band, or missing rules, scale or bands, counts as -1 and sorts last.
        return compareValues(vm.rules?.scale?.bands?.firstOrNull { band -> band.letter == b.key }?.points ?: -1, vm.rules?.scale?.bands?.firstOrNull { band -> band.letter == a.key }?.points ?: -1)
    }
}
