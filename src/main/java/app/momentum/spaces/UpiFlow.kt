package app.momentum.spaces

import app.momentum.account.DemoUpiClient
import app.momentum.account.UpiPayee
import app.momentum.account.UpiReceipt

/**
 * State of a UPI payment flow, starting at the "who" stage.
 */
data class UpiFlow(
  val mode: String,
  val payee: UpiPayee? = null,
  val amountPaise: Long? = null,
  val note: String = "",
  val payRequestId: String? = null,
  val stage: String = "who",
  val receipt: UpiReceipt? = null,
  val error: String? = null,
  val requestId: String = DemoUpiClient.newRequestId(),
  val chatTitle: String? = null,
  val fromPost: String? = null,
)
