package app.momentum.spaces

/** Gives every row the same (null) content type. */
private object TimetableDayNoContentType : (Any) -> Any? {
    /**
     * Null for every item, so rows are never told apart by type.
     */
    override fun invoke(item: Any): Any? = null
}
