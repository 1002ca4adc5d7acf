package app.momentum.account

/**
 * Defaults used whenever a plan is built without its own rules.
 */
data class StreamRules(
    val ticketWeekDays: Int = 7,
    val ticketWeekEveryDays: Int = 30,
    val demoPremiumDays: Int = 30,
    val treatSeats: Int = 1,
)
