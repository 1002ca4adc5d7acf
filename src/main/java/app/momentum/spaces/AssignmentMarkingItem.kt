/*
 * Renders one assignment row of a lazy list. The list calls it with the row's scope and index, and
 * it reads that assignment from items. It then asks the view model for the assignment's stats and
 * draws MarkingRowContent inside Box16. A row counts as open when the shared openDelegate holds
 * its id. When the composer reports no relevant change, the body is skipped and the earlier output
 * is kept.
 */
package app.momentum.spaces

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composer
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.isTraceInProgress
import androidx.compose.runtime.sourceInformation
import androidx.compose.runtime.traceEventEnd
import androidx.compose.runtime.traceEventStart

import app.momentum.account.Coursework
import app.momentum.design.MomentumTokens

internal class AssignmentMarkingItem(
    private val items: List<Coursework.Assignment>,
    private val vm: CourseworkViewModel,
    private val openDelegate: MutableState<String?>,
    private val tokens: MomentumTokens,
) :
    Function4<LazyItemScope, Int, Composer, Int, Unit> {
    override fun invoke(
        scope: LazyItemScope,
        index: Int,
        composer: Composer,
        changed: Int,
    ) {
        sourceInformation(composer, "C178@8826L22:LazyDsl.kt#428nma")
        // Records which arguments changed so an unchanged row can be skipped.
        var dirty = changed
        if (changed and 0x6 == 0)
            dirty = changed or if (composer.changed(scope)) 0x4 else 0x2
        if (changed and 0x30 == 0)
            dirty = dirty or if (composer.changed(index)) 0x20 else 0x10
        // shouldExecute takes the computed dirty flags and decides whether the body runs; if not,
        // skipToGroupEnd keeps the previous content.
        if (composer.shouldExecute(dirty and 0x93 != 0x92, dirty and 0x1)) {
            if (isTraceInProgress()) traceEventStart(
                -632812321,
                dirty,
                -1,
                "androidx.compose.foundation.lazy.items.<anonymous> (LazyDsl.kt:178)",
            )
            // The index must lie within items, or this lookup throws.
            val it = items[index]
            composer.startReplaceGroup(211175019)
            sourceInformation(composer, "CN(a)*189@12073L1793,189@12067L1799:CourseworkUi.kt#yytsom")
            val stats = vm.stats(it)
            // If openDelegate holds "a1", only rows with id "a1" are open; null opens none.
            val open = (openDelegate.value == it.id)
            Box16 {
                MarkingRowContent(openDelegate, open, it, stats, vm, tokens)
            }
            // Must pair with startReplaceGroup above, so nothing may return between them.
            composer.endReplaceGroup()
            if (isTraceInProgress()) traceEventEnd()
        } else composer.skipToGroupEnd()
    }
}
