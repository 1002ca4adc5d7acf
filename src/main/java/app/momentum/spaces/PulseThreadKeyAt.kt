package app.momentum.spaces

/** Maps an item index to the key computed from the index and the item at it. */
private class PulseThreadKeyAt(
    private val key: (Int, Any?) -> Any,
    private val items: List<Any?>,
) : (Int) -> Any {
  /**
   * The key function receives both index and item, so it can key by position.
   */
  override fun invoke(index: Int): Any = key(index, items[index])
}
