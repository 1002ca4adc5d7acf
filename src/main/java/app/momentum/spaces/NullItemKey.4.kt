package app.momentum.spaces

/**
 * Maps every item, including null, to a null key.
 */
object NullItemKey : (Any?) -> Nothing? {
    override fun invoke(p1: Any?): Nothing? {
        return null
    }
}
