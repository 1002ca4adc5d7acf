/*
 * Adapts a per-member content type function into a lookup by index over the given member list.
 */
package app.momentum.spaces

import app.momentum.account.UniMember

internal class UniGroupInfoSheetContentType(private val contentType:(UniMember)->Any?, private val items:List<UniMember>): Function1<Int, Any?> {
    operator override fun invoke(index: Int): Any? = contentType(items.get(index))
}
