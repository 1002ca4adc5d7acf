/*
 * Renders one row of a lazy list of group members, called with the list's item scope and an index
 * into items. The row shows an avatar, the member's name (with "(you)" for the current user) and
 * an optional subtitle. Tapping any row except your own runs a MemberProfileOpener built from
 * scope, vm, dismiss and openProfile. When info says you are an admin, rows for other members also
 * get a remove button, which passes the member and the shared removing state to
 * RemovingMemberSetter. That button is disabled while vm.groupBusy is true.
 */
package app.momentum.spaces

import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.material3.IconButton
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp

import app.momentum.account.GroupInfo
import app.momentum.account.GroupMember
import app.momentum.design.MomentumTokens

import kotlinx.coroutines.CoroutineScope

/**
 * Its shape matches a lazy-list item content function: it takes the item scope and an index.
 */
internal class GroupMemberItem(
    private val items: List<GroupMember>,
    private val scope: CoroutineScope,
    private val vm: InboxViewModel,
    private val dismiss: () -> Unit,
    private val openProfile: (String) -> Unit,
    private val info: GroupInfo,
    private val tokens: MomentumTokens,
    private val removing: MutableState<GroupMember?>,
) : @Composable (LazyItemScope, Int) -> Unit {
    @Composable
    override fun invoke(
        itemScope: LazyItemScope,
        index: Int,
    ): Unit {
        // The index must be inside items, or this throws IndexOutOfBoundsException.
        val m = items[index]
        // Tapping a member row opens their profile.
        val openClick =
            remember(scope, vm, m, dismiss, openProfile) {
                MemberProfileOpener(scope, vm, m, dismiss, openProfile)
            }
        // Clipping comes before clickable so the press ripple keeps the rounded shape. Padding
        // comes after clickable, so the padded area can be tapped too.
        val rowModifier =
            Modifier
                .fillMaxWidth()
                .clip(MaterialTheme.shapes.medium)
                .clickable(
                    enabled = !m.isMe,
                    onClickLabel = "Open ${m.name}'s profile",
                    onClick = openClick
                )
                .heightIn(min = 60.dp)
                .padding(horizontal = 8.dp, vertical = 6.dp)
        Row(
            verticalAlignment = Alignment.CenterVertically,
            modifier = rowModifier
        ) {
            Avatar(m.name, false, 40)
            // weight(1f) gives the text all the leftover width, which keeps the remove button at
            // the end of the row.
            Column(Modifier.weight(1f).padding(start = 12.dp)) {
                // Single-line name, ellipsized before it can wrap into the subtitle.
                Text(
                    text = if (m.isMe) "${m.name} (you)" else m.name,
                    style = MaterialTheme.typography.titleMedium,
                    color = tokens.text,
                    maxLines = 1,
                    overflow = TextOverflow.Ellipsis
                )
                // Joins whichever parts exist. A display id "ana.k" on an admin gives "ana.k ·
                // Admin". An admin with no display id gives just "Admin". A non-admin with no
                // display id gives "", so no subtitle is shown.
                val subtitle =
                    listOfNotNull(m.displayId, if (m.isAdmin) "Admin" else null).joinToString(" · ")
                if (subtitle.isNotEmpty()) {
                    Text(
                        subtitle,
                        style = MaterialTheme.typography.bodySmall,
                        color = if (m.isAdmin) tokens.cyan else tokens.muted
                    )
                }
            }
            // Admins can remove any member except themselves.
            if (info.iAmAdmin && !m.isMe) {
                // Keyed only on the member, so the setter is built again when this row shows a
                // different member.
                val onRemove = remember(m) { RemovingMemberSetter(m, removing) }
                IconButton(
                    onClick = onRemove,
                    modifier = Modifier.size(48.dp),
                    enabled = !vm.groupBusy
                ) {
                    RemoveMemberIcon(m, tokens)()
                }
            }
        }
    }
}
