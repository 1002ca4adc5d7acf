package app.momentum.spaces

/**
 * Gives null for every item, whatever its value or type.
 */
internal object NullItemKey : Function1<Any?, Nothing?> {
    override fun invoke(it: Any?): Nothing? = null
}
