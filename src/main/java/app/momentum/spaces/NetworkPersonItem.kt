/*
 * Renders one entry of a lazy list as a fixed-width card for the person at the given index of
 * items. Tapping anywhere on the card runs an action built from the profile view model and that
 * person. The connect button runs a separate action built from the connect view model and the
 * person. Both actions are remembered per view-model and person pair. The button stays disabled
 * while vm.busy is true.
 */
package app.momentum.spaces

import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp

import app.momentum.account.Person
import app.momentum.design.MomentumTokens

// Card for one person in the network list: avatar, name, handle and a connect button.
class NetworkPersonItem(
    private val items: List<Person>,
    private val tokens: MomentumTokens,
    private val profiles: ProfileViewModel,
    private val social: SocialViewModel,
    private val vm: ConnectViewModel,
) {
    @Composable
    operator fun invoke(scope: LazyItemScope, index: Int) {
        // The index must lie within items; with three items, index 3 throws
        // IndexOutOfBoundsException.
        val person = items[index]
        // Keying on both profiles and person means a different person at the same index gets a
        // fresh action instead of a stale one.
        val openProfile = remember(profiles, person) { OpenPersonProfileAction(profiles, person) }
        // Clipping comes before background so the fill follows the rounded corners, and clickable
        // comes before padding so the padded edges are tappable too.
        Column(
            modifier = Modifier
                .width(150.dp)
                .clip(RoundedCornerShape(18.dp))
                .background(tokens.surface)
                .border(1.dp, tokens.border.copy(alpha = 0.3f), RoundedCornerShape(18.dp))
                .clickable(onClick = openProfile)
                .padding(12.dp),
            verticalArrangement = Arrangement.Top,
            horizontalAlignment = Alignment.CenterHorizontally,
        ) {
            ProfileAvatar(
                name = person.name,
                photoPath = person.photoPath,
                social = social,
                size = 64.dp,
            )
            Text(
                text = person.name,
                color = tokens.text,
                style = MaterialTheme.typography.titleSmall,
                maxLines = 1,
                overflow = TextOverflow.Ellipsis,
                modifier = Modifier.padding(top = 8.dp),
            )
            // A null username yields an empty line, and "ana" is shown as "@ana".
            Text(
                text = person.username?.let { "@$it" }.orEmpty(),
                color = tokens.muted,
                style = MaterialTheme.typography.labelMedium,
                maxLines = 1,
            )
            Spacer(Modifier.height(8.dp))
            // Keyed like openProfile, so a new person or view model produces a new connect action.
            val connect = remember(vm, person) { ConnectPersonAction(vm, person) }
            OutlinedButton(
                onClick = connect,
                enabled = !vm.busy,
                modifier = Modifier.fillMaxWidth().heightIn(min = 40.dp),
            ) {
                // The label is built from the tokens and then called with the button's row scope
                // as its receiver.
                OutlinedConnectLabel(tokens)(this)
            }
        }
    }
}
