package app.momentum.spaces

/** Loads the close-friends roster when the draft's audience is "close_friends". */
class LoadCloseFriendsTask(
    private val draft: Draft,
    private val vm: SocialViewModel,
) {
    fun run() {
        // Exact, case-sensitive match; any other audience skips the load.
        if (draft.audience == "close_friends") vm.loadCloseFriends()
    }
}
