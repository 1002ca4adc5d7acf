package app.momentum.spaces

/**
 * A person picked for a group.
 */
data class GroupPick(
    val key: String,
    val name: String,
    val profileId: String? = null,
    val momentumId: String? = null,
)
