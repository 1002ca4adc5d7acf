package app.momentum.spaces

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import app.momentum.account.Results
import app.momentum.design.MomentumTokens

/**
 * Draws one semester per lazy-list index inside a Panel; the index must lie within items, or the
 * lookup throws.
 */
class ResultsItemContent(private val items: List<Results.Semester>, private val tokens: MomentumTokens) {
    @Composable
    operator fun invoke(lazy: LazyItemScope, i: Int) {
        val semester = items[i]
        Panel { semesterPanelContent(semester, tokens) }
    }
}
