/*
 * Lazy list item content for the Check tab. It takes the clash at index from items and shows it in
 * a card through SchedulerCheckTabClashContent. The scope parameter is unused.
 */
package app.momentum.spaces

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import app.momentum.account.Timetable
import app.momentum.design.MomentumTokens

internal class SchedulerCheckTabClashItem(
    private val items: List<Timetable.Clash>,
    private val tokens: MomentumTokens,
    private val vm: SchedulerViewModel,
) {
    @Composable
@Suppress("UNUSED_PARAMETER")
    operator fun invoke(scope: LazyItemScope, index: Int) {
        val i = index
                val clash = items[i]
                Card { SchedulerCheckTabClashContent(clash, tokens, vm).invoke() }
    }
}
