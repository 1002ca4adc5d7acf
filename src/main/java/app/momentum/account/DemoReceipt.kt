package app.momentum.account

/** Receipt for a paid ride. */
data class DemoReceipt(val id: String, val amountPaise: Long, val method: String, val issuedAt: String)
