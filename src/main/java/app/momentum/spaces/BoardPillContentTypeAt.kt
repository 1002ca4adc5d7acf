package app.momentum.spaces

/** Board: the content type of the project pill at the given index. */
private fun boardPillContentTypeAt(
    contentType: (Any?) -> Any?,
    items: List<Any?>,
): (Int) -> Any? = { index -> contentType(items[index]) }
