/*
 * Renders the post at a given list index as a PulseCard bound to the SocialViewModel.
 */
package app.momentum.spaces

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import app.momentum.account.Post

class ThreadsAboutSheetItemContent(
    private val items: List<Post>,
    private val vm: SocialViewModel,
) {
    /**
     * @param index the index of the attached item
     */
    @Composable
    fun LazyItemScope.Content(index: Int) {
        // index must lie within items, or this throws.
        val item = items[index]
        PulseCard(item, vm)
    }
}
