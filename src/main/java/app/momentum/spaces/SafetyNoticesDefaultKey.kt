package app.momentum.spaces

/** Default per-item lambda for the notices list; yields no value. */
object SafetyNoticesDefaultKey : (Any?) -> Nothing? {
    /**
     * Returns null for every item, whatever the argument.
     */
    override fun invoke(index: Any?) = null
}
