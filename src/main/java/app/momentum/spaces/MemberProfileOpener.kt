package app.momentum.spaces

import app.momentum.account.GroupMember
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

// launch { vm.memberProfile(member)?.let { dismiss(); openProfile(it) } } —
// looks up the tapped member's profile and opens it; dismisses the sheet only when a
// profile was found.
class MemberProfileOpener(
    private val scope: CoroutineScope,
    private val vm: InboxViewModel,
    private val member: GroupMember,
    private val dismiss: () -> Unit,
    private val openProfile: (String) -> Unit,
) : () -> Unit {
    override fun invoke() {
        scope.launch {
            val p = vm.memberProfile(member)
            // A null profile leaves the sheet open and opens nothing. Dismissal runs before
            // openProfile, so the sheet closes before the profile appears.
            if (p != null) {
                dismiss()
                openProfile(p)
            }
        }
    }
}
