/*
 * Fetches one record's workspace detail and turns it into a board task.
 */
package app.momentum.spaces

import app.momentum.account.ModeRecord

suspend fun loadTask(model: WorkspaceViewModel, record: ModeRecord): BoardTask =
    model.taskFrom(model.modes.detail("workspace", record.id))
