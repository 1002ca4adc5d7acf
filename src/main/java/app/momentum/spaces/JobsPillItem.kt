/*
 * Item content for a lazy list of job filter pills, drawing the pill at each index as selected
 * when its key equals vm.jobFilter.
 */
package app.momentum.spaces

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable

private class JobsPillItem(
    private val items: List<Pair<String, String>>,
    private val vm: ConnectViewModel,
) : @Composable (LazyItemScope, Int) -> Unit {
    @Composable
    override fun invoke(scope: LazyItemScope, index: Int) {
        // Reads the list by position, so the index must lie within items.
        val (key, label) = items[index]
        Pill(label, vm.jobFilter == key, ConnectJobsPageFilterAction(vm, key))
    }
}
