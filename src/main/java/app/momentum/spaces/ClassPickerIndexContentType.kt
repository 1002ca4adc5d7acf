/*
 * Index-based content type: looks up items[index] and passes it to contentType, which always
 * returns null.
 */
package app.momentum.spaces

import app.momentum.account.UniClass

class ClassPickerIndexContentType(
    private val contentType: (UniClass?) -> Nothing?,
    private val items: List<UniClass?>,
) : Function1<Int, Any?> {
    override fun invoke(index: Int): Any? = contentType(items[index])
}
