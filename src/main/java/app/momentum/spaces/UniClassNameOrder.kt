/*
 * Orders classes by name in ascending order using compareValues, where a null value sorts before
 * any non-null one.
 */
package app.momentum.spaces

import app.momentum.account.UniClass
import kotlin.comparisons.compareValues

object UniClassNameOrder : Comparator<UniClass> {
    override fun compare(a: UniClass, b: UniClass): Int = compareValues(a.name, b.name)
}
