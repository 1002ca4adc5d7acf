package app.momentum.spaces

/**
 * Returns null for every item, so no item gets its own key.
 */
private val DefaultItemKey: (Any?) -> Any? = { null }
