/*
 * Turns index i into contentType(items[i]); the result may be null.
 */
package app.momentum.spaces

private class SearchTabsContentType(
    private val contentType: (Any?) -> Any?,
    private val items: List<Any?>,
) : (Int) -> Any? {
  override fun invoke(i: Int): Any? = contentType(items[i])
}
