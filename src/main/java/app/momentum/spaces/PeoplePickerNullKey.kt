package app.momentum.spaces

/**
 * A function that ignores its argument and always returns null.
 */
internal object PeoplePickerNullKey : (Any?) -> Nothing? {
    override fun invoke(item: Any?): Nothing? = null
}
