package app.momentum.account

/** The result of a pay, with the amount in paise. */
data class UpiReceipt(
    val ref: String,
    val at: String,
    val amountPaise: Long,
    val fromName: String,
    val fromVpa: String,
    val toName: String,
    val toVpa: String,
    val note: String,
)
