/*
 * Draws one profile row of a lazy list. For an index, it reads that ProfileCard from items and
 * passes its display name, username and photo path to PersonLine, along with the social store. It
 * also passes a click action built by networkPageProfileAction4 and a slot built by
 * networkPageDetailSlot4 from vm, the person and the tokens.
 */
package app.momentum.spaces

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember

import app.momentum.account.ProfileCard
import app.momentum.design.MomentumTokens

internal class NetworkPageItemCard4(
    private val items: List<ProfileCard>,
    private val social: SocialViewModel,
    private val profiles: ProfileViewModel,
    private val vm: ConnectViewModel,
    private val t: MomentumTokens,
) {
    @Composable
    operator fun invoke(scope: LazyItemScope, index: Int) {
        val person = items[index]
        // The click action is remembered with profiles and person as keys, so it is rebuilt only
        // when one of them changes. The slot call runs on every recomposition.
        PersonLine(
            name = person.displayName,
            username = person.username,
            photoPath = person.photoPath,
            store = social,
            onClick = remember(profiles, person) { networkPageProfileAction4(profiles, person) },
            slot = networkPageDetailSlot4(vm, person, t),
        )
    }
}
