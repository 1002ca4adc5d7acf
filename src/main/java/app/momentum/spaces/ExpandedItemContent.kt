package app.momentum.spaces

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember

import app.momentum.account.ModeRecord

@Composable
private fun ExpandedItemContent(
    scope: LazyItemScope,
    i: Int,
    items: List<ModeRecord>,
    mode: SpaceMode,
    vm: ModesViewModel,
) {
    // i must be a valid index into items, or this lookup throws IndexOutOfBoundsException.
    val rec = items[i]
    // The click lambda is remembered per view model, mode and record.
    val onOpen = remember(vm, mode, rec) { { vm.open(mode.id, rec) } }
    RecordCard(mode.id, rec, onOpen)
}
