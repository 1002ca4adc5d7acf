/*
 * Turns a list index into the content type of the record at that index.
 */
package app.momentum.spaces

import app.momentum.account.ModeRecord

private class ExpandedItemContentType(
    private val contentType: Function1<ModeRecord, Any?>,
    private val items: List<ModeRecord>,
) : Function1<Int, Any?> {
    override fun invoke(i: Int): Any? = contentType(items[i])
}
