package app.momentum.account

/** Вуз с набором ролей пользователя (их может быть несколько) */
data class University(
    val id: String,
    val name: String,
    val roles: List<String>,
)
