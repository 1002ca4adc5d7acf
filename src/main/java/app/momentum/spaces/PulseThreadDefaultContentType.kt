package app.momentum.spaces

/** Default content type: `null` for every item. */
private class PulseThreadDefaultContentType(
    private val items: List<Any>,
) : (Int) -> Any? {
  override fun invoke(index: Int): Any? {
    // The read still throws for an out-of-range index, even though the result is always null.
    items[index]
    return null
  }
}
