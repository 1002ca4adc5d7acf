package app.momentum.spaces

class ItemContentTypeLambda(
  private val contentType: (item: Any?) -> Any?,
  private val items: List<Any?>
) : Function1<Int, Any?> {
  /**
   * Same lookup as ItemKeyLambda but for content type, and null is allowed.
   */
  override fun invoke(index: Int): Any? = contentType.invoke(items[index])
}
