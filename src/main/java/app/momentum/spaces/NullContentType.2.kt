package app.momentum.spaces

/**
 * Every item gets content type null, so all items share one type.
 */
private object NullContentType : (Any?) -> Any? by { null }
