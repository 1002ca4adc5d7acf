package app.momentum.spaces

/** Assignee rows carry no content type. */
private object AssigneePickerNoContentType : (Any?) -> Any? {
    /**
     * A null content type puts every assignee row in one shared reuse pool.
     */
    override fun invoke(ignored: Any?) = null
}
