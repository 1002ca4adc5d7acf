/*
 * Draws one profile row of a lazy list. For an index, it reads that ProfileCard from items and
 * passes its display name, username, photo path and the social store to PersonLine. It also passes
 * a click action built by networkPageProfileAction8 and the shared emptySlot value as the slot.
 */
package app.momentum.spaces

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember

import app.momentum.account.ProfileCard

internal class NetworkPageItemCard8(
    private val items: List<ProfileCard>,
    private val social: SocialViewModel,
    private val profiles: ProfileViewModel,
) {
    @Composable
    operator fun invoke(scope: LazyItemScope, index: Int) {
        val person = items[index]
        // The click action is remembered with profiles and person as keys, so it is rebuilt only
        // when one of them changes.
        PersonLine(
            name = person.displayName,
            username = person.username,
            photoPath = person.photoPath,
            store = social,
            onClick = remember(profiles, person) { networkPageProfileAction8(profiles, person) },
            slot = ComposableSingletonsConnectUiKt.emptySlot,
        )
    }
}
