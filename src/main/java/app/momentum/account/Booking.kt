package app.momentum.account

/** A booking confirmation. */
data class Booking(
    val id: String,
    val code: String,
    val cinema: String,
    val film: String,
    val date: String,
    val time: String,
    val seats: List<String>,
    val price: Int,
    val total: Int,
    val treat: Boolean,
    /** Defaults to one free seat when the booking is a treat, otherwise none. */
    val freeSeats: Int = if (treat) 1 else 0,
)
