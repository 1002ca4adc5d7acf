package app.momentum.spaces

import androidx.compose.foundation.lazy.grid.LazyGridItemScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.remember
import app.momentum.account.Post
import app.momentum.account.Profile

private class PostGridItemContent(
    private val items: List<Post>, private val social: SocialViewModel,
    private val profiles: ProfileViewModel,
    private val saved: Boolean, private val savedKind: MutableState<String?>,
    private val profile: Profile, private val tab: MutableState<Int>,
) {
    @Composable
    operator fun LazyGridItemScope.invoke(index: Int) {
        val post = items[index]
        // Keyed on every argument the handler receives, so PostTile gets a new handler only when
        // one of them changes. The handler is tied to the index, not the post itself.
        val onClick = remember(profiles, saved, social, savedKind, profile, tab, index) {
            ProfileBodyPostClick(profiles, saved, social, profile, index, savedKind, tab)
        }
        PostTile(post, social, onClick = onClick)
    }
}
