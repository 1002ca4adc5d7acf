/*
 * Turns a grid index into a content type by passing the item at that index in items to the given
 * function.
 */
package app.momentum.spaces

private class BookShelfGridContentTypeAt(
  private val contentType: (Any?) -> Any,
  private val items: List<Any?>,
) : (Int) -> Any {
  override fun invoke(index: Int): Any = contentType(items[index])
}
