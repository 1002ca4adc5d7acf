package app.momentum.spaces

/** Moves a task to another status; on failure the error is shown and the task is fetched again. */
suspend fun moveTask(model: WorkspaceViewModel, task: BoardTask, status: String) {
    // No request is made when the status is unchanged.
    if (task.record.status == status) return
    model.busy = true
    try {
        model.act("task-status", mapOf("status" to status), task.record)
        model.refreshTask(task.record.id)
    } catch (e: Exception) {
        model.notice(model.handle(e))
        // Refetches so the shown status matches the server; a failed refetch is ignored, leaving
        // the first error shown.
        runCatching { model.refreshTask(task.record.id) }
    }
    model.busy = false
}
