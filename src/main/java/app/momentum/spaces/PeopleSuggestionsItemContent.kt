/*
 * Renders one suggested person, picked by index from items, as a row in a lazy list. The row shows
 * the person with their suggestion reason as the second line, and tapping it opens their profile
 * through openProfile. The row ends with a follow button and a close button. Both act on the
 * shared SocialViewModel: following calls followSuggested and closing calls dismissSuggestion for
 * that same person.
 */
package app.momentum.spaces

import androidx.compose.foundation.layout.size
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.material3.IconButton
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp

import app.momentum.account.Person
import app.momentum.design.Geometry
import app.momentum.design.MomentumTokens
import app.momentum.design.RoleIcon
import app.momentum.design.tr

private class PeopleSuggestionsItemContent(
    private val items: List<Person>,
    private val vm: SocialViewModel,
    private val openProfile: (Person) -> Unit,
    private val t: MomentumTokens,
) : @Composable (LazyItemScope, Int) -> Unit {
    @Composable
    override fun invoke(scope: LazyItemScope, i: Int) {
        // The index comes from the lazy list and must lie within items, or this throws.
        val person = items[i]
        PersonLine(
            person = person,
            model = vm,
            second = SuggestionReason.text(person.reason),
            onOpen = { openProfile(person) }
        ) {
            FollowButton(person) { vm.followSuggested(person) }
            IconButton(
                onClick = {
                    vm.dismissSuggestion(person)
                },
                modifier = Modifier.size(Geometry.touch)
            ) {
                RoleIcon(
                    "close",
                    tr("Remove suggestion"),
                    tint = t.muted,
                    size = 18.dp
                )
            }
        }
    }
}
