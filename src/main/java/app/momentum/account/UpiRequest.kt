package app.momentum.account

/** A UPI collect request from a requester to a payer. */
data class UpiRequest(
  val id: String,
  val requesterName: String,
  val requesterVpa: String,
  val payerName: String,
  val payerVpa: String,
  val amountPaise: Long,
  val note: String,
  val status: String,
  val at: String,
)
