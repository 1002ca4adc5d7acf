package app.momentum.spaces

/** Board: default content type for the lanes — none. */
private object BoardLaneDefaultKey : (Any?) -> Any? {
    /**
     * Gives the same null for every lane, so no lane stands apart.
     */
    override fun invoke(lane: Any?) = null
}
