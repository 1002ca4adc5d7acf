package app.momentum.spaces

import androidx.compose.foundation.lazy.grid.LazyGridItemScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.remember
import app.momentum.account.Post
import app.momentum.account.Profile
import app.momentum.account.ProfileClient

internal class PostGridItemContent(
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
        PostTile(post, social, onTap = onClick)
    }
}

/**
 * Opens the tapped tile's post in the post viewer: the saved list of the chosen kind, or the
 * profile's list for the open tab, tabs following the profile content kinds in order.
 */
private class ProfileBodyPostClick(
    private val profiles: ProfileViewModel,
    private val saved: Boolean,
    private val social: SocialViewModel,
    private val profile: Profile,
    private val index: Int,
    private val savedKind: MutableState<String?>,
    private val tab: MutableState<Int>,
) : () -> Unit {
    override fun invoke() {
        val key = if (saved) {
            social.savedKey(savedKind.value ?: "feed")
        } else {
            social.profileKey(profile.id, ProfileClient.KINDS.elementAt(tab.value))
        }
        profiles.viewing = key to index
    }
}
