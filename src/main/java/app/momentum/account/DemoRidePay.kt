package app.momentum.account

/** What a booked ride was settled with. */
data class DemoRidePay(val method: String, val paid: Boolean, val receipt: DemoReceipt?)
