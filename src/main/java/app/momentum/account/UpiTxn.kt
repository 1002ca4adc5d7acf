package app.momentum.account

/** One UPI transaction; the counterparty details, note and reference may be absent. */
data class UpiTxn(
  val id: String,
  val at: String,
  val amountPaise: Long,
  val label: String,
  val type: String,
  val counterparty: String?,
  val vpa: String?,
  val note: String?,
  val ref: String?,
)
