/*
 * Returns null for any item; its Nothing? type allows only null.
 */
package app.momentum.spaces.camera

private object StickerControlsItemsNull : (Any) -> Nothing? {
  override fun invoke(p1: Any): Nothing? {
    return null
  }
}
