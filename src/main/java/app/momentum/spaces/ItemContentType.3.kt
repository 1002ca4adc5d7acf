package app.momentum.spaces

import kotlin.jvm.internal.Lambda

internal class ItemContentType(
  private val contentType: (Any?) -> Any?,
  private val items: List<Any>
) : Lambda<Any?>(1), Function1<Int, Any?> {

  /**
   * Gives the content type of items[i]; i must lie within the list's bounds.
   */
  override fun invoke(i: Int): Any? {
    return contentType(items[i])
  }
}
