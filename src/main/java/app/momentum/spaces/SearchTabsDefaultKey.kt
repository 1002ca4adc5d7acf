/*
 * Key lambda that ignores its argument and always returns null.
 */
package app.momentum.spaces

private object SearchTabsDefaultKey : (Any?) -> Any? {
  override fun invoke(index: Any?): Any? = null
}
