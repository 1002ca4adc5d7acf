/*
 * Turns a per-item key function into an index-based one by first looking up items[index].
 */
package app.momentum.spaces

import app.momentum.account.UniClass

class ClassPickerIndexKey(private val key: (UniClass?) -> Any?, private val items: List<UniClass?>) : Function1<Int, Any?> {
    override fun invoke(index: Int): Any? = key(items[index])
}
