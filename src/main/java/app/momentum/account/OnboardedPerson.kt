package app.momentum.account

/** A person the institution admitted, with the state of their activation code. */
data class OnboardedPerson(
    val userId: String, val activeId: String, val name: String,
    val rollNo: String?, val roles: List<String>,
    val classes: List<ClassRef>, val programme: String, val batch: String,
    val email: String?, val phone: String?,
    val status: String, val codeExpiresAt: Long?, val codeUsable: Boolean,
    val createdAt: Long, val activatedAt: Long?,
)
