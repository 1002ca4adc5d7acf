package app.momentum.spaces.camera

/** The font row's default items lambda: returns null for every item. */
internal object TextEntryItemsNoKey : (Any?) -> Nothing? {
    /**
     * The nullable return fits wherever a nullable per-item result is expected.
     */
    override fun invoke(o: Any?): Nothing? = null
}
