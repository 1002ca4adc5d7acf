/*
 * Adapts a per-member key function into a lookup by index over the member list.
 */
package app.momentum.spaces

import app.momentum.account.UniMember

internal class UniGroupInfoSheetKey(private val key:(UniMember)->Any?, private val items:List<UniMember>): Function1<Int, Any?> {
    operator override fun invoke(index: Int): Any? = key(items.get(index))
}
