/*
 * Draws the tag row for one lazy-list position, passing the tag, both view models and the open
 * callback to TagRow.
 */
package app.momentum.spaces

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable

internal class TagsSheetSecondContent(
    private val items: List<ProfileViewModel.TagItem>,
    private val profiles: ProfileViewModel,
    private val social: SocialViewModel,
    private val open: (String) -> Unit,
) {
    @Composable
    operator fun invoke(
        scope: LazyItemScope,
        index: Int,
    ) {
        // An index outside items throws.
        val item = items[index]
        TagRow(item, profiles, social, open)
    }
}
