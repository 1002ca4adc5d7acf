package app.momentum.account

/** Институтский человек */
data class UniPerson(
    val userId: String,
    val name: String,
    val role: String,
)
