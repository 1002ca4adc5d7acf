package app.momentum.spaces

import androidx.compose.runtime.MutableState
import app.momentum.account.GroupMember

// `{ removing = member }` — marks `member` as the one being removed.
class RemovingMemberSetter(
    private val member: GroupMember,
    private val removing: MutableState<GroupMember?>,
) : () -> Unit {
    override fun invoke() {
        // Writing the state value makes Compose recompose readers of `removing` with this member.
        removing.value = member
    }
}
