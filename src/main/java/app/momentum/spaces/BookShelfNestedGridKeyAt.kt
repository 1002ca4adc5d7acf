/*
 * Turns a nested grid index into an item key by applying the key function to the item at that
 * index.
 */
package app.momentum.spaces

private class BookShelfNestedGridKeyAt(
  private val key: (Any?) -> Any,
  private val items: List<Any?>,
) : (Int) -> Any {
  override fun invoke(index: Int): Any = key(items[index])
}
