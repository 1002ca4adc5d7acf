/*
 * Posts trimmed, non-blank text as a comment, refreshes that task on the boards, then calls done;
 * errors become a notice.
 */
package app.momentum.spaces

suspend fun postComment(model: WorkspaceViewModel, text: String, task: BoardTask, done: () -> Unit) {
    if (text.isBlank()) return
    model.busy = true
    try {
        model.act("comment", mapOf("body" to text.trim()), task.record)
        model.refreshTask(task.record.id)
        done()
    } catch (e: Exception) {
        model.notice(model.handle(e))
    }
    model.busy = false
}
