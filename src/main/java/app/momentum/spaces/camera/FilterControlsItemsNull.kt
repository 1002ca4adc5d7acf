/*
 * Callback that ignores its argument and returns null for any item.
 */
package app.momentum.spaces.camera

private object FilterControlsItemsNull : (Any) -> Any? {
  override fun invoke(p1: Any): Any? {
    return null
  }
}
