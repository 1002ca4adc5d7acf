/*
 * Renders one row of a lazy list of profile cards, reading the card at the given index. Tapping
 * anywhere on the row first runs dismiss and then calls open with the card's id. That click lambda
 * is remembered against dismiss, open and card, so it is rebuilt only when one of them changes.
 * When kind is "requests", Accept and Decline buttons follow the text, each wired to an action
 * built from profiles and the card.
 */
package app.momentum.spaces

import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.material3.Button
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp

import app.momentum.account.ProfileCard
import app.momentum.design.MomentumTokens

@Composable
internal fun LazyItemScope.ConnectionsSheetItem(index: Int, items: List<ProfileCard>, dismiss: () -> Unit, open: (String) -> Unit, social: SocialViewModel, kind: String, t: MomentumTokens, profiles: ProfileViewModel) {
    // Indexes directly, so an index outside items throws.
    val card = items[index]
    Row(
        modifier = Modifier.fillMaxWidth()
            .clip(MaterialTheme.shapes.medium)
            .clickable(onClickLabel = "Open profile", onClick = remember(dismiss, open, card) { { dismiss(); open(card.id) } })
            .heightIn(min = 64.dp)
            .padding(horizontal = 8.dp, vertical = 8.dp),
        horizontalArrangement = Arrangement.Start,
        verticalAlignment = Alignment.CenterVertically,
    ) {
        // The avatar is 44 dp; social is only forwarded here.
        ProfileAvatar(card.displayName, card.photoPath, social, 44.dp)
        // weight(1f) gives the text column the width left beside the avatar and any buttons.
        Column(Modifier.weight(1f).padding(start = 12.dp), verticalArrangement = Arrangement.Top, horizontalAlignment = Alignment.Start) {
            // A long display name is cut to one line with an ellipsis rather than wrapping.
            Text(card.displayName, color = t.text, maxLines = 1, overflow = TextOverflow.Ellipsis, style = MaterialTheme.typography.titleMedium)
            // When username is null no second line is drawn; otherwise it gets an @ prefix, e.g.
            // "jo" shows as "@jo".
            card.username?.let { Text("@$it", color = t.muted, style = MaterialTheme.typography.bodySmall) }
        }
        // Exact, case-sensitive match: any other kind shows no buttons.
        if (kind == "requests") {
            // Remembered per profiles and card, so the action is rebuilt only when either changes.
            Button(
                onClick = remember(profiles, card) { AcceptConnection(profiles, card) },
                modifier = Modifier.heightIn(min = 40.dp),
                colors = ButtonDefaults.buttonColors(containerColor = t.action, contentColor = t.onAction),
            ) { Text("Accept") }
            TextButton(onClick = remember(profiles, card) { DeclineConnection(profiles, card) }, modifier = Modifier.heightIn(min = 40.dp)) {
                Text("Decline", color = t.text)
            }
        }
    }
}
