package app.momentum.spaces.camera

/**
 * Looks up [contentType] for the item at an index within [items].
 */
private class FilterControlsItemsContentType(
  private val contentType: (Any) -> Any,
  private val items: List<Any>,
) : (Int) -> Any? {
  override operator fun invoke(index: Int): Any = contentType.invoke(items[index])
}
