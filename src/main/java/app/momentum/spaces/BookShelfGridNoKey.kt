/*
 * Acts as a key function that returns null for every item it is given.
 */
package app.momentum.spaces

private object BookShelfGridNoKey : (Any?) -> Any? {
  override fun invoke(item: Any?): Nothing? = null
}
