package app.momentum.spaces

/** Default content type for an item: none. */
object ThreadsAboutSheetDefaultKey : (Any?) -> Any? {
    /**
     * Always null, so no item gets its own content type.
     */
    override fun invoke(item: Any?): Any? = null
}
