/*
 * Holds the delivered and read values as Longs, plus whether read receipts are on.
 */
package app.momentum.account

data class ReceiptState(val delivered: Long, val read: Long, val readReceipts: Boolean)
