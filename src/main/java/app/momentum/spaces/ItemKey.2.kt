package app.momentum.spaces

import kotlin.jvm.internal.Lambda

internal class ItemKey(private val key: (Any?) -> Any, private val items: List<Any>) : Lambda<Any>(1), Function1<Int, Any> {

  /**
   * Gives the key of items[i]; i must lie within the list's bounds.
   */
  override fun invoke(i: Int): Any {
    return key(items[i])
  }
}
