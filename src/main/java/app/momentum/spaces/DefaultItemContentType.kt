package app.momentum.spaces

/** LazyColumn's default `contentType`: every item untyped. */
object DefaultItemContentType : (Any?) -> Any? {
    /**
     * Null puts every item under one shared content type for slot reuse.
     */
    override fun invoke(item: Any?): Any? = null
}
