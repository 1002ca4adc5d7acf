/*
 * Draws one tappable row for a person, with avatar, name and an optional @username; a tap hands
 * the person's id and [dismiss] to the inbox view model's messageMember.
 */
package app.momentum.spaces

import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import app.momentum.account.Person
import app.momentum.design.Momentum

/** A person to start a chat with: tapping opens the chat with them, then runs [dismiss]. */
@Composable
fun PersonChatRow(p: Person, vm: InboxViewModel, social: SocialViewModel, dismiss: () -> Unit = {}) {
    val tokens = Momentum.tokens
    // Clip comes before clickable so the press ripple stays inside the rounded corners, and the
    // padding comes after it so the padded area is tappable too.
    Row(
        Modifier.fillMaxWidth().clip(RoundedCornerShape(14.dp))
            .clickable(onClickLabel = "Message ${p.name}") { vm.messageMember(p.id, dismiss) }
            .heightIn(min = 56.dp)
            .padding(horizontal = 8.dp, vertical = 6.dp),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        ProfileAvatar(p.name, p.photoPath, social, 40.dp)
        // weight(1f) gives the text the width left beside the 40 dp avatar, so a long name is cut
        // with an ellipsis on one line.
        Column(Modifier.weight(1f).padding(start = 12.dp)) {
            Text(p.name, color = tokens.text, fontWeight = FontWeight.Medium, maxLines = 1, overflow = TextOverflow.Ellipsis)
            // With no username, the row shows only the name.
            p.username?.let {
                Text("@$it", color = tokens.muted, style = MaterialTheme.typography.bodySmall, maxLines = 1, overflow = TextOverflow.Ellipsis)
            }
        }
    }
}
