package app.momentum.spaces

/** Maps a list index to the key of the item at that index. */
class WatchHomeItemKey(private val key: (Any?) -> Any, private val items: List<Any?>) : (Int) -> Any {
  /**
   * Lazy lists reject duplicate keys, so key must differ for each item.
   */
  override fun invoke(index: Int): Any = key(items[index])
}
