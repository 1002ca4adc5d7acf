package app.momentum.account

/** The server's view of the lifecycle capability + your account state. */
data class AccountInfo(
    val lifecycle: Boolean,
    val graceDays: Int,
    val state: String,
    val deleteAfter: Long,
    val groupsNeedingAdmin: List<String>,
)
