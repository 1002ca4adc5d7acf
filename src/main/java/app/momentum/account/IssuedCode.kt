package app.momentum.account

/** A member's issued code; [code] may be null. */
data class IssuedCode(
    val userId: String,
    val activeId: String,
    val name: String,
    val rollNo: String?,
    val roles: List<String>,
    val code: String?,
    val expiresAt: Long,
)
