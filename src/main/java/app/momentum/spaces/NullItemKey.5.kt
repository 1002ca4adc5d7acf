package app.momentum.spaces

/**
 * Returns null for every item, including null; the Nothing? type allows no other result.
 */
object NullItemKey : (Any?) -> Nothing? {
    override fun invoke(it: Any?): Nothing? = null
}
