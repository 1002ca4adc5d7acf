package app.momentum.account

/** Член класса; profileId может отсутствовать (null) */
data class UniMember(
    val profileId: String?,
    val name: String,
    val roles: List<String>,
    val you: Boolean,
)
