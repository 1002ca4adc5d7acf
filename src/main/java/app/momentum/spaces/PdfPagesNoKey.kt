package app.momentum.spaces

/** Default item content type: always null. */
object PdfPagesNoKey : (Any?) -> Any? {
    /**
     * Null for every item puts all items in one content type.
     */
    override fun invoke(index: Any?): Any? = null
}
