package app.momentum.account

/** One screening at a cinema, with the seats already taken. */
data class Show(
    val id: String,
    val cinemaId: String,
    val filmId: String,
    val date: String,
    val time: String,
    val price: Int,
    val taken: Set<String>,
)
