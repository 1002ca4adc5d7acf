/*
 * Renders row i of a day: class rows go through the view model, and free rows are marked current
 * when equal to day.freeNow.
 */
package app.momentum.spaces

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import app.momentum.account.Agenda

@Composable
private fun LazyItemScope.TimetableDayItemContent(
    items: List<Agenda.Row>,
    vm: TimetableViewModel,
    day: Agenda.Day,
    i: Int,
) {
    when (val row = items[i]) {
        is Agenda.Class -> ClassRow(vm, row, day)
        is Agenda.Free -> FreeRow(row, day.freeNow == row, day.nextIn)
    }
}
