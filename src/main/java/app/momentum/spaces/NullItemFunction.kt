package app.momentum.spaces

// Default `contentType` of `items` — every item gets a null content type.
object NullItemFunction : (Any?) -> Any?{
    /**
     * The item is ignored, so every item shares the single content type null.
     */
    override fun invoke(p1: Any?): Any? = null
}
