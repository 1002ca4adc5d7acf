package app.momentum.spaces

/** Supplies a null token. */
internal object TokenNull : () -> Nothing? {
    /**
     * Always null; fits any slot expecting a nullable-returning function.
     */
    override fun invoke(): Nothing? = null
}
