package app.momentum.spaces

/** Board: the key of the project pill at the given index. */
private fun boardPillKeyAt(key: (Any?) -> Any?, items: List<Any?>): (Int) -> Any? = { index -> key(items[index]) }
