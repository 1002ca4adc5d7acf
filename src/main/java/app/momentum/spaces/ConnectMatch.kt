package app.momentum.spaces

/** A Connect match with its skills and the ones that matched. */
data class ConnectMatch(
    val id: String,
    val headline: String,
    val about: String,
    val skills: List<String>,
    val matched: List<String>,
)
