package app.momentum.spaces

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable

import app.momentum.account.Election

/** Lazy-list item content: renders the election at the given index as a card. */
internal class ElectionItemContent(
    private val items: List<Election>,
    private val vm: ElectionsViewModel,
) {
    @Composable
    operator fun invoke(scope: LazyItemScope, i: Int) {
        // Every card shares the same vm, and an index outside items throws
        // IndexOutOfBoundsException.
        ElectionCard(vm, items[i])
    }
}
