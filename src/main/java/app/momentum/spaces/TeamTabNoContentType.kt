package app.momentum.spaces

/** Default `contentType`: no content type for any item. */
object TeamTabNoContentType : (Any?) -> Any? {
    /**
     * Returning null puts every item in one shared content type.
     */
    override fun invoke(item: Any?): Any? = null
}
