package app.momentum.spaces

// Default content type for every item: null.
object UpiHomeNullKey : (Any?) -> Any? {

    /**
     * One stateless shared instance serves every list, so nothing is allocated per item.
     */
    override fun invoke(p1: Any?): Nothing? = null
}
