package app.momentum.spaces

/** Default key generator: `null` for every item. */
private object PeoplePageDefaultKey : (Any?) -> Nothing? {
    /**
     * Null for every item, so no item carries a key of its own.
     */
    override fun invoke(item: Any?): Nothing? = null
}
