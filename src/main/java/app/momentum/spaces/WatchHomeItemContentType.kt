package app.momentum.spaces

/** Maps a list index to the content type of the item at that index. */
class WatchHomeItemContentType(private val contentType: (Any?) -> Any?, private val items: List<Any?>) :
  (Int) -> Any? {
  /**
   * Looks up items at call time; index must be within items.
   */
  override fun invoke(index: Int): Any? = contentType(items[index])
}
