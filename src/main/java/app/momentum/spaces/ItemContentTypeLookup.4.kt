package app.momentum.spaces

/**
 * Unlike the key lookup, the content type may be null.
 */
internal fun ItemContentTypeLookup(contentType: (Any?) -> Any?, items: List<Any?>): (Int) -> Any? =
    { index -> contentType(items[index]) }
