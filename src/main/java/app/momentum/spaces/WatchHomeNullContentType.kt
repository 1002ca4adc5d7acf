package app.momentum.spaces

/** Default content type of the watch home list items: none. */
object WatchHomeNullContentType : (Any?) -> Void? {
  /**
   * Null for every item puts them all under one shared content type.
   */
  override fun invoke(item: Any?): Void? = null
}
