package app.momentum.account

/** A UPI account: holder name, VPA, bank, masked account number and whether a PIN is set. */
data class UpiAccount(
    val name: String,
    val vpa: String,
    val bank: String,
    val masked: String,
    val hasPin: Boolean,
)
