package app.momentum.spaces

/** Board: the content type of the lane at the given index. */
private fun boardLaneContentTypeAt(
    contentType: (Any?) -> Any?,
    items: List<Any?>,
): (Int) -> Any? = { index -> contentType(items[index]) }
