package app.momentum.spaces

// Default per-item lambda for lazy list items: always yields null.
object DefaultItemKey : (Any?) -> Any? {
    /**
     * The argument is ignored; every item gets the same null result.
     */
    override fun invoke(index: Any?): Any? = null
}
