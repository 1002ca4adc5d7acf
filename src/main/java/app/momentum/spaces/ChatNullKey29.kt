package app.momentum.spaces

// Default content type: every item gets none.
object ChatNullKey29 :
    (Any?) -> Nothing? {
    /**
     * The item is ignored, so every row reports the same type.
     */
    override fun invoke(item: Any?): Nothing? {
        return null
    }
}
