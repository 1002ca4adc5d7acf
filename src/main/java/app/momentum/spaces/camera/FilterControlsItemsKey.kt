package app.momentum.spaces.camera

/**
 * Looks up [key] for the item at an index; out-of-range indexes throw.
 */
private class FilterControlsItemsKey(
  private val key: (Any) -> Any,
  private val items: List<Any>,
) : (Int) -> Any? {
  override operator fun invoke(index: Int): Any? = key.invoke(items[index])
}
