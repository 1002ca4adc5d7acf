package app.momentum.spaces

class ItemKeyLambda(
  private val key: (item: Any?) -> Any,
  private val items: List<Any?>
) : Function1<Int, Any?> {
  /**
   * Maps a list position to the key of the item there. The index must lie within items.
   */
  override fun invoke(index: Int): Any = key.invoke(items[index])
}
