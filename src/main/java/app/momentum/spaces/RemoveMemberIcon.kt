package app.momentum.spaces

import androidx.compose.runtime.Composable
import androidx.compose.ui.unit.dp
import app.momentum.account.GroupMember
import app.momentum.design.MomentumTokens
import app.momentum.design.RoleIcon

// @Composable content of the remove action — a muted close (×) glyph,
// `RoleIcon("close", …, 20.dp)`, labelled with the member's name.
class RemoveMemberIcon(
    private val member: GroupMember,
    private val tokens: MomentumTokens,
) {
    @Composable
    public operator fun invoke() {
        // The label includes the member's name, so each row's remove action has its own distinct
        // label rather than one shared "Remove".
        RoleIcon(
            "close", "Remove ${member.name}",
            tint = tokens.muted, size = 20.dp,
        )
    }
}
