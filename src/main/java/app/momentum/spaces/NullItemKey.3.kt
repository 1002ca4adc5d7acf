package app.momentum.spaces

/** Default per-item lambda for lazy lists: yields null for every item. */
internal val NullItemKey: (Any) -> Nothing? = { null }
