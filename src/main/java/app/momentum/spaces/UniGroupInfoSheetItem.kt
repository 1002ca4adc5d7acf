/*
 * Draws one member row with an avatar, the name (marked when it is the current user), an optional
 * role line, and a trailing Message label. Tapping the row asks the view model to message that
 * member's profile and passes dismiss along. uniRoles joins the role labels for the second line.
 */
package app.momentum.spaces

import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp

import app.momentum.account.UniMember
import app.momentum.design.MomentumTokens
import app.momentum.design.tr

// One member row of the group info sheet; other members with a profile can be messaged when chain is set.
internal class UniGroupInfoSheetItem(private val items:List<UniMember>, private val chain:Boolean, private val vm:InboxViewModel, private val dismiss:()->Unit, private val t:MomentumTokens) {
    @Composable
    operator fun invoke(scope: LazyItemScope, index: Int) {
        var m:UniMember = this.items.get(index);
        // One flag drives both the click handler and the trailing label, so they always agree.
        // Example: chain on, not you, profileId present gives true; any one failing gives false.
        var canMessage:Boolean =
            this.chain && !m.you && m.profileId != null
        var rowMod:Modifier = Modifier.fillMaxWidth().clip(MaterialTheme.shapes.medium)
        var tapMod:Modifier
        if (canMessage) {
            var label:String = tr("Message {0}", m.name)
            tapMod = Modifier.clickable(onClickLabel = label) {
                // The assertion cannot fail here, because canMessage already required profileId !=
                // null.
                vm.messageMember(m.profileId!!, dismiss)
            }
        } else {
            // A bare Modifier adds nothing, so a row that cannot message has no click handling or
            // click label.
            tapMod = Modifier
        }
        // Merging descendants lets a screen reader announce the avatar, name, roles and label as
        // one item.
        Row(
            rowMod.then(tapMod)
                .heightIn(min = 56.dp)
                .padding(horizontal = 8.dp, vertical = 4.dp)
                .semantics(mergeDescendants = true) {},
            verticalAlignment = Alignment.CenterVertically
        ) {
            Avatar(
                m.name,
                false,
                36
            )
            // The weight gives this column the leftover width, which pushes the Message label to
            // the end. A long name ends in an ellipsis on a single line.
            Column(Modifier.weight(1f).padding(start = 12.dp)) {
                var key:String =
                    if (m.you) tr("{0} (you)", m.name) else m.name
                Text(
                    key,
                    color = t.text,
                    overflow = TextOverflow.Ellipsis,
                    maxLines = 1,
                    style = MaterialTheme.typography.titleSmall
                )
                // With no roles the second line is left out. If any role is "admin", the whole
                // line is cyan; otherwise it is muted.
                if (!m.roles.isEmpty()) {
                    Text(
                        uniRoles(m.roles),
                        color = if (m.roles.contains("admin")) t.cyan else t.muted,
                        style = MaterialTheme.typography.bodySmall
                    )
                }
            }
            if (canMessage) {
                Text(
                    tr("Message"),
                    color = t.selected,
                    style = MaterialTheme.typography.labelLarge
                )
            }
        }
    }
}

/** A member's roles in words, e.g. ["teacher", "admin"] gives "Teacher, Admin". */
internal fun uniRoles(roles: List<String>): String = roles.joinToString(", ") { roleLabel(it) }
