package app.momentum.spaces

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable

/** Content: renders the tag row for the item at the given index. */
internal class TagsSheetFirstContent(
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
        // Index must fall within items; every row shares the same view models and open callback.
        val item = items[index]
        TagRow(item, profiles, social, open)
    }
}
