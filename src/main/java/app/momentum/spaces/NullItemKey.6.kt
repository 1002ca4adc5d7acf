package app.momentum.spaces

/**
 * Ignores the item and always returns null as its key.
 */
internal object NullItemKey : (Any?) -> Any? {
    override fun invoke(item: Any?): Any? = null
}
