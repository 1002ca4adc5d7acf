/*
 * Draws the list row at an index as a job card for the view model.
 */
package app.momentum.spaces

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable

private class ConnectJobsPageItemContent(
    private val items: List<*>,
    private val vm: ConnectViewModel
) : @Composable (LazyItemScope, Int) -> Unit
{
    @Composable
    override fun invoke(p1: LazyItemScope, p2: Int)
    {
        val item = items[p2]
        // Throws ClassCastException for any non-ConnectJob element.
        JobCard(item as ConnectJob, vm)
    }
}
