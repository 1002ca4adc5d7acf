/*
 * A click action that opens the given task by setting openTask to its record id.
 */
package app.momentum.spaces

internal class OpenTaskAction(
    private val ws: WorkspaceViewModel,
    private val task: BoardTask,
) : () -> Unit {
    override fun invoke() {
        ws.openTask = task.record.id
    }
}
