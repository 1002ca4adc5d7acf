package app.momentum.spaces

/** Content type for a tool result: none. */
private object SearchToolKey : (Any?) -> Any? {
    /**
     * Every item maps to null, so all tool rows share one content type.
     */
    override fun invoke(item: Any?): Any? = null
}
