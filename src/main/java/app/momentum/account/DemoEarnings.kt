package app.momentum.account

/** Demo driver earnings: today's trip count and amounts in paise. */
data class DemoEarnings(
    val todayTrips: Int,
    val todayPaise: Long,
    val cashPaise: Long,
    val walletPaise: Long,
)
