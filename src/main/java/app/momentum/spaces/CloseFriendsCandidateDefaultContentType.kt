package app.momentum.spaces

// Default content type of the list items: every item shares the null type.
object CloseFriendsCandidateDefaultContentType : Function1<Any?, Any?> {
    /**
     * The item is ignored, so the result never varies between items.
     */
    override fun invoke(item: Any?): Any? =
        null
}
