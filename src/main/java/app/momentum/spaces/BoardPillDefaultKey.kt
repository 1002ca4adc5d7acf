package app.momentum.spaces

/** Board: default content type for the project pills — none. */
private object BoardPillDefaultKey : (Any?) -> Any? {
    /**
     * Gives the same null for every project, so no pill stands apart.
     */
    override fun invoke(project: Any?) = null
}
