package app.momentum.account

/**
 * A member of a group.
 */
data class GroupMember(
    val route: String,
    val name: String,
    val isMe: Boolean,
    val isAdmin: Boolean,
    val displayId: String?,
)
