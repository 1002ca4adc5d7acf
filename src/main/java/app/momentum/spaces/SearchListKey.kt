/*
 * Turns index i into key(items[i]); an index outside items throws.
 */
package app.momentum.spaces

private class SearchListKey(private val key: (Any?) -> Any, private val items: List<Any?>) :
    (Int) -> Any {
  override fun invoke(i: Int): Any = key(items[i])
}
