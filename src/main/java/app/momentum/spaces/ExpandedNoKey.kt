/*
 * Key function that returns null for every record, whatever its contents.
 */
package app.momentum.spaces

import app.momentum.account.ModeRecord

private object ExpandedNoKey : Function1<ModeRecord, Any?> {
    override fun invoke(rec: ModeRecord): Any? = null
}
