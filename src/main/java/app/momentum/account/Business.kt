package app.momentum.account

/** A local business listing. */
data class Business(
    val profileId: String,
    val name: String,
    val category: String,
    val about: String,
    val city: String,
    val hours: String,
    val website: String,
    val email: String,
)
