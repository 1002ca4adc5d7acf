/*
 * Renders one lazy-list row by looking up the draft at the given index and passing it, with the
 * view model, to DraftRow.
 */
package app.momentum.spaces.reels

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable

internal class DraftItemContent(
    private val items: List<ReelDraftInfo>,
    private val vm: ReelStudioViewModel,
) {
    @Composable
    operator fun invoke(scope: LazyItemScope, i: Int) {
        // Index i must lie within items, or the list lookup throws.
        val info = items[i]; DraftRow(vm, info)
    }
}
