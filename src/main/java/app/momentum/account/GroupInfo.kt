package app.momentum.account

/**
 * Data class, so equality compares every field, including the whole members list.
 */
data class GroupInfo(val id: String, val name: String, val iAmAdmin: Boolean, val members: List<GroupMember>) {
    /** The admin's route, or null when no member is marked admin. */
    val adminRoute: String? get() = members.firstOrNull { it.isAdmin }?.route
}
