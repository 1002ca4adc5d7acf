/*
 * Carries a versioned ride price in paise with its expiry string.
 */
package app.momentum.account

data class RideQuote(val version: Int, val amountPaise: Long, val expiresAt: String)
