package app.momentum.spaces

/** Board: the key of the lane at the given index. */
private fun boardLaneKeyAt(key: (Any?) -> Any?, items: List<Any?>): (Int) -> Any? = { index -> key(items[index]) }
