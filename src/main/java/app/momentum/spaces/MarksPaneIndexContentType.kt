/*
 * Index-based content type: it looks up items[index] and passes it to contentType, whose result is
 * always null.
 */
package app.momentum.spaces

class MarksPaneIndexContentType(
    private val contentType: (Any?) -> Nothing?,
    private val items: List<Any?>,
) : Function1<Int, Any?> {
    override fun invoke(index: Int): Any? = contentType(items[index])
}
