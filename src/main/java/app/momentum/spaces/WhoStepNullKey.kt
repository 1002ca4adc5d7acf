package app.momentum.spaces

// Default content type for every item: null.
object WhoStepNullKey : (Any?) -> Any? {

    /**
     * One stateless shared instance serves every list; all items share the null type.
     */
    override fun invoke(p1: Any?): Nothing? = null
}
