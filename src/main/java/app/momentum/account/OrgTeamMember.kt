package app.momentum.account

/** One member of an organisation's team list. */
data class OrgTeamMember(
    val profileId: String?,
    val name: String,
    val manager: Boolean,
    val socialRole: Boolean,
    val you: Boolean,
)
