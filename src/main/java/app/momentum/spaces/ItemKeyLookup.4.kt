package app.momentum.spaces

/**
 * index must be in range of items; key must not return null.
 */
private fun ItemKeyLookup(
    key: (Any?) -> Any,
    items: List<Any?>,
): (Int) -> Any = { index -> key(items[index]) }
