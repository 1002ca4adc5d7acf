/*
 * Key function that yields null for every transaction it receives.
 */
package app.momentum.spaces

import app.momentum.account.UpiTxn

internal object UpiHistoryDefaultKey : (UpiTxn) -> Any? {
    override fun invoke(item: UpiTxn) = null
}
