package app.momentum.account

/** Demo fare breakdown: itemised lines, total in paise, trip distance and duration. */
data class DemoFare(
    /** Itemised lines — label and amount in paise. */
    val lines: List<Pair<String, Long>>,
    val totalPaise: Long,
    val distanceKm: Double,
    val durationMin: Int,
    val source: String,
    val fareCard: String,
)
