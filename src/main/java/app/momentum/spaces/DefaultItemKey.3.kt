package app.momentum.spaces

/**
 * Always returns null, whatever the item, so no item is given an explicit key.
 */
object DefaultItemKey : Function1<Any?, Any?> {
  override fun invoke(item: Any?): Any? = null
}
