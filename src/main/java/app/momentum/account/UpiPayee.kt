package app.momentum.account

/** A payee: display name and VPA. */
data class UpiPayee(val name: String, val vpa: String)
