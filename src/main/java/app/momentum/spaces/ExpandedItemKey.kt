/*
 * Turns a list index into the key computed for the record there.
 */
package app.momentum.spaces

import app.momentum.account.ModeRecord

private class ExpandedItemKey(
    private val key: Function1<ModeRecord, Any?>,
    private val items: List<ModeRecord>,
) : Function1<Int, Any?> {
    override fun invoke(i: Int): Any? = key(items[i])
}
